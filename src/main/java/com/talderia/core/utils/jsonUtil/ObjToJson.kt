package com.talderia.core.utils.jsonUtil

import org.json.JSONObject

/** Builds a JSON object one pair at a time. */
class ObjToJson {

    private val obj = JSONObject()

    fun addParams(key: String, value: Any?): ObjToJson {
        obj.put(key, value ?: JSONObject.NULL)
        return this
    }

    val json: String
        get() = obj.toString()
}
