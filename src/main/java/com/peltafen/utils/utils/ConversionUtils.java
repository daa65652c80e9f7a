package com.peltafen.utils.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ConversionUtils {

    /** The amount with two decimals, rounded half up: 3.456 gives "3.46". */
    public static String changeValue(double value) {
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    /** The number in the text, or 0 when it is empty or not a number. */
    public static double doubleValueOf(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
