/*
 * Logs through android.util.Log. i and d use the fixed tag "LogUtil"; e takes the caller's tag and
 * logs the throwable with its stack.
 */
package com.peltafen.common.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String tag, Throwable e) {
        // String.valueOf gives the text "null" when the throwable has no message.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
