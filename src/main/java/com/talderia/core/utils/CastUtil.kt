package com.talderia.core.utils

object CastUtil {

    /** Unchecked cast to the type the caller expects. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> cast(obj: Any?): T = obj as T
}
