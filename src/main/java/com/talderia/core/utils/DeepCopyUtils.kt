package com.talderia.core.utils

import com.google.gson.Gson

object DeepCopyUtils {

    private val gson = Gson()

    /** A copy that shares no objects with [obj] (made by a JSON round trip), or null for null. */
    fun <T> copy(obj: T): T? {
        if (obj == null) return null
        @Suppress("UNCHECKED_CAST")
        return gson.fromJson(gson.toJson(obj), (obj as Any).javaClass) as T
    }
}
