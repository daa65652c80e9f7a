/*
 * Vibrates for a given time, doing nothing when no vibrator service is returned.
 */
package com.talderia.core.utils

import android.content.Context
import android.os.Vibrator

object SystemUtils {

    /** Vibrates for [millis] ms. */
    fun vibrate(context: Context, millis: Long) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        @Suppress("DEPRECATION")
        vibrator.vibrate(millis)
    }
}
