/*
 * Supplies an input filter that keeps only digits and hyphens from typed or pasted text.
 */
package com.peltafen.res;

import android.text.InputFilter;

public class EditFilterUtils {

    /** Lets through only digits and the '-' of a phone number. */
    public static InputFilter setPhoneInputFilter() {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isDigit(c) || c == '-') kept.append(c);
            }
            // null accepts the input unchanged. Otherwise the stripped text replaces it, so
            // pasting "138 1234" enters "1381234".
            return kept.length() == end - start ? null : kept.toString();
        };
    }
}
