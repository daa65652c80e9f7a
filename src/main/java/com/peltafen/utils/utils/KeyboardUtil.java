/*
 * Hides the soft keyboard by asking the input method manager to close it for the window of the
 * activity's focused view.
 */
package com.peltafen.utils.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    /** Hides the soft keyboard from the activity's focused view, if any. */
    public static void hindSoftInputWindow(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so it stops
        // here.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
