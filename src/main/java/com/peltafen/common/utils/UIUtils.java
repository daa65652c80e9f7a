/*
 * Hands out the application context's Resources to callers that hold no Context.
 */
package com.peltafen.common.utils;

import android.content.res.Resources;

import com.peltafen.common.GlobalApplication;

public class UIUtils {

    public static Resources getResources() {
        return GlobalApplication.getContext().getResources();
    }
}
