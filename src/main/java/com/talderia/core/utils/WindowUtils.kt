package com.talderia.core.utils

import android.content.Context

object WindowUtils {

    /** Height of the status bar in px, 0 if the system does not say. */
    fun getBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
