/*
 * Serializes and parses JSON through one shared Gson instance with default settings.
 */
package com.talderia.core.utils

import com.google.gson.Gson
import java.lang.reflect.Type

object JsonUtil {

    val gson = Gson()

    fun serialize(obj: Any?): String = gson.toJson(obj)

    fun <T> deserialize(json: String?, type: Type): T? = gson.fromJson(json, type)
}
