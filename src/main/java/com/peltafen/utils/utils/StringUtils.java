package com.peltafen.utils.utils;

public class StringUtils {

    /** True for null and blank text. */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }
}
