/*
 * Shows short toasts and skips null or empty text; the one-argument form uses the global
 * application context, and both forms pass the application context so the toast does not hold an
 * activity.
 */
package com.peltafen.utils.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.peltafen.common.GlobalApplication;

public class ToastUtils {

    public static void showToast(String msg) {
        showToast(GlobalApplication.getContext(), msg);
    }

    /** Empty messages are not shown. */
    public static void showToast(Context context, String msg) {
        if (TextUtils.isEmpty(msg)) return;
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
