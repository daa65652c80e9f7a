/*
 * Runs code on the main thread: at once when already there, otherwise posted to run later.
 */
package com.talderia.core.utils

import android.os.Handler
import android.os.Looper

object ThreadUtil {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun runOnUiThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
