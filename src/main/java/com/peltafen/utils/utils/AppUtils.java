package com.peltafen.utils.utils;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;

import java.util.UUID;

public class AppUtils {

    /**
     * Keeps a number being typed within maxInteger digits before the point and maxDecimal after
     * it: a leading point becomes "0.", extra digits are deleted.
     */
    public static void checkInputValue(Editable s, int maxInteger, int maxDecimal) {
        if (s == null || s.length() == 0) return;
        if (s.charAt(0) == '.') {
            s.insert(0, "0");
            return;
        }
        String text = s.toString();
        int point = text.indexOf('.');
        int intLength = point < 0 ? text.length() : point;
        if (intLength > maxInteger) {
            s.delete(maxInteger, intLength);
            return;
        }
        if (point >= 0 && text.length() - point - 1 > maxDecimal) {
            s.delete(point + 1 + maxDecimal, text.length());
        }
    }

    /** A device id made from the build properties, the same on every run of the same device. */
    public static String getUniquePsuedoID() {
        String devId = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
                + Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
        return new UUID(devId.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    public static void hindSoftInputWindow(Activity activity) {
        KeyboardUtil.hindSoftInputWindow(activity);
    }
}
