package com.talderia.core.utils

object NoDoubleClickUtils {

    private const val INTERVAL = 800L
    private var lastClickTime = 0L

    /** True when called again within 800 ms of the last accepted click. */
    fun isDoubleClick(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastClickTime < INTERVAL) return true
        lastClickTime = now
        return false
    }
}
