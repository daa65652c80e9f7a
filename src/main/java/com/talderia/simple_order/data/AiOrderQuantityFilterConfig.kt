/*
 * Turns a quantity-filter setting that may arrive as null, an instance, a Gson JsonElement, nested
 * maps or lists, JSON text or Java map text into this data class, and renders it as a toggle map
 * or as bullet text. from() first asks findConfigMap, which leans on unwrapRaw to peel wrapper
 * keys and parse strings, for a map holding any of the five boolean keys, then builds the object
 * through fromMap. If no such map turns up, Gson binds the text form directly. Any exception
 * yields the default instance with every switch off. parseBool and asConfigString make loosely
 * typed values uniform.
 */
package com.talderia.simple_order.data

import com.google.gson.JsonElement
import com.talderia.core.utils.JsonUtil

/**
 * AI智能下单 - 数量过滤配置数据结构
 *
 * 支持的数据格式：
 * 1) 对象：{"filterSwitch":true,"enableLess":true,...}
 * 2) JSON字符串：{\"filterSwitch\":true,...}
 * 3) Java Map 字符串：{filterSwitch=true, enableLess=true}
 */
data class AiOrderQuantityFilterConfig(
    var filterSwitch: Boolean? = false,
    var enableEmpty: Boolean? = false,
    var enableLess: Boolean? = false,
    var enableEq: Boolean? = false,
    var enableGreater: Boolean? = false,
    var lessValue: String? = null,
    var eqValue: String? = null,
    var greaterValue: String? = null
) {
    /**
     * A null field counts as off, so a config bound from JSON without this key reads as false.
     */
    fun isSwitchOn(): Boolean = parseBool(filterSwitch)

    /**
     * Only the four condition flags count; filterSwitch is not consulted.
     */
    fun hasAnyCondition(): Boolean = parseBool(enableEmpty) || parseBool(enableLess)
            || parseBool(enableEq) || parseBool(enableGreater)

    /**
     * The stored filterSwitch is ignored in favour of the argument; flags become non-null booleans
     * while threshold strings pass through unchanged, possibly null.
     */
    fun toToggleMap(switchOn: Boolean): HashMap<String, Any?> {
        return hashMapOf(
            "filterSwitch" to switchOn,
            "enableEmpty" to parseBool(enableEmpty),
            "enableLess" to parseBool(enableLess),
            "enableEq" to parseBool(enableEq),
            "enableGreater" to parseBool(enableGreater),
            "lessValue" to lessValue,
            "eqValue" to eqValue,
            "greaterValue" to greaterValue
        )
    }

    /**
     * Emits one line per enabled condition in the fixed order empty, less, equal, greater, and
     * returns an empty string when none is on. A lessValue of "5.00" is shown as 5.
     */
    fun buildConditionText(): String {
        val lines = mutableListOf<String>()
        if (parseBool(enableEmpty)) lines.add("- 数量为空")
        if (parseBool(enableLess)) lines.add("- 数量小于 ${formatDisplayValue(lessValue)}")
        if (parseBool(enableEq)) lines.add("- 数量等于 ${formatDisplayValue(eqValue)}")
        if (parseBool(enableGreater)) lines.add("- 数量大于 ${formatDisplayValue(greaterValue)}")
        return lines.joinToString("\n")
    }

    companion object {
        const val CONFIG_KEY = "SIMPLE_AI_ORDER_QUANTITY_FILTER"

        /**
         * A null input yields defaults, while an existing instance is returned as the same object.
         */
        fun from(raw: Any?): AiOrderQuantityFilterConfig {
            if (raw == null) return AiOrderQuantityFilterConfig()
            if (raw is AiOrderQuantityFilterConfig) return raw
            return try {
                when (val config = findConfigMap(raw)) {
                    null -> {
                        // Reached when no map with config keys was found, so the raw value as text
                        // goes to Gson as the whole data class.
                        val text = when (raw) {
                            is String -> raw
                            else -> JsonUtil.serialize(raw)
                        }
                        parseJsonString(text) ?: AiOrderQuantityFilterConfig()
                    }
                    else -> fromMap(config)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                AiOrderQuantityFilterConfig()
            }
        }

        /**
         * 递归查找「真正的配置 Map」，会解开 configValue/data/value/result 等包装层，最多 5 层。
         */
        private fun findConfigMap(raw: Any?, depth: Int = 0): Map<*, *>? {
            // Depths 0 through 5 are searched; unwrapRaw counts its own depth from the value
            // passed in, so wrapped input can go deeper in total.
            if (depth > 5 || raw == null) return null
            // This yields null only when a wrapper key holds null, for example {"data":null}.
            val resolved = unwrapRaw(raw, depth) ?: return null

            if (resolved is Map<*, *>) {
                if (hasConfigKeys(resolved)) return resolved
                // Values are searched depth-first in map iteration order, and the first nested
                // match wins.
                resolved.values.forEach { value ->
                    findConfigMap(value, depth + 1)?.let { return it }
                }
            }

            if (resolved is Collection<*>) {
                resolved.forEach { value ->
                    findConfigMap(value, depth + 1)?.let { return it }
                }
            }

            // A string still here was left unparsed by unwrapRaw, for example when its depth limit
            // stopped it. A Java map string parsed here is returned even without config keys.
            if (resolved is String) {
                val trimmed = resolved.trim()
                if (trimmed.isNotEmpty() && trimmed != "{}" && trimmed != "null" &&
                    (trimmed.startsWith("{") || trimmed.startsWith("\""))
                ) {
                    return try {
                        findConfigMap(JsonUtil.gson.fromJson(trimmed, Any::class.java), depth + 1)
                    } catch (_: Exception) {
                        parseJavaMapString(trimmed)
                    }
                }
            }

            return null
        }

        private fun unwrapRaw(raw: Any?, depth: Int = 0): Any? {
            if (depth > 5 || raw == null) return raw
            return when (raw) {
                is JsonElement -> unwrapRaw(jsonElementToAny(raw), depth + 1)
                is Map<*, *> -> {
                    // Wrapper keys are tried in the order configValue, data, value, result, and
                    // only the first one present is followed. For
                    // {"data":{"configValue":"{\"enableEq\":true}"}} the chain goes data,
                    // configValue, then parses the string into a map holding enableEq.
                    if (hasConfigKeys(raw)) {
                        raw
                    } else {
                        val innerKey = listOf("configValue", "data", "value", "result")
                            .firstOrNull { raw.containsKey(it) }
                        if (innerKey != null) unwrapRaw(raw[innerKey], depth + 1) else raw
                    }
                }
                is String -> {
                    val trimmed = raw.trim()
                    // Text such as "true" or "5" that cannot be a JSON object or JSON string is
                    // returned unchanged.
                    if (!trimmed.startsWith("{") && !trimmed.startsWith("\"")) return raw
                    try {
                        val parsed = JsonUtil.gson.fromJson(trimmed, Any::class.java)
                        unwrapRaw(parsed, depth + 1)
                    } catch (_: Exception) {
                        // Used when Gson rejects the text; if that also fails, the original string
                        // goes back to findConfigMap.
                        parseJavaMapString(trimmed) ?: raw
                    }
                }
                else -> raw
            }
        }

        /**
         * 解析 Java Map 的 toString 字符串，例如 {filterSwitch=true, enableEmpty=false}
         */
        private fun parseJavaMapString(text: String): Map<String, Any?>? {
            val turnedToString = text.trim()
            // Pairs are split only on comma plus space. "{filterSwitch=true, lessValue=5,
            // eqValue=null}" gives filterSwitch true, lessValue "5" and eqValue null, while
            // non-boolean values stay strings.
            if (!turnedToString.startsWith("{") || !turnedToString.endsWith("}")) return null
            if (!turnedToString.contains("=")) return null

            val inner = turnedToString.substring(1, turnedToString.length - 1).trim()
            if (inner.isEmpty()) return emptyMap()

            val result = linkedMapOf<String, Any?>()
            inner.split(", ").forEach { pair ->
                val idx = pair.indexOf('=')
                // A pair with no '=' or with '=' first has no key and is skipped.
                if (idx <= 0) return@forEach
                val key = pair.substring(0, idx).trim()
                val value = pair.substring(idx + 1).trim()
                result[key] = when {
                    value.equals("true", ignoreCase = true) || value.equals("false", ignoreCase = true) ->
                        value.toBoolean()
                    value == "null" || value.isEmpty() -> null
                    else -> value
                }
            }
            // Returns null rather than an empty map when no pair was usable.
            return result.takeIf { it.isNotEmpty() }
        }

        /**
         * Converts a Gson tree into plain Kotlin values, so the Map and Collection branches
         * elsewhere can walk it.
         */
        private fun jsonElementToAny(element: JsonElement): Any? {
            return when {
                element.isJsonNull -> null
                element.isJsonPrimitive -> {
                    val primitive = element.asJsonPrimitive
                    when {
                        primitive.isBoolean -> primitive.asBoolean
                        primitive.isNumber -> primitive.asNumber
                        else -> primitive.asString
                    }
                }
                element.isJsonArray -> element.asJsonArray.map { jsonElementToAny(it) }
                element.isJsonObject -> element.asJsonObject.entrySet().associate {
                    it.key to jsonElementToAny(it.value)
                }
                else -> element.toString()
            }
        }

        /**
         * Only the five boolean keys mark a config map, matched ignoring case; a key holding null,
         * or a map with only threshold values, does not qualify.
         */
        private fun hasConfigKeys(map: Map<*, *>): Boolean {
            return mapValue(map, "filterSwitch") != null ||
                    mapValue(map, "enableEmpty") != null ||
                    mapValue(map, "enableLess") != null ||
                    mapValue(map, "enableEq") != null ||
                    mapValue(map, "enableGreater") != null
        }

        private fun fromMap(map: Map<*, *>): AiOrderQuantityFilterConfig {
            // Lets a configValue wrapper that reached this point go through the full from()
            // resolution again.
            if (!hasConfigKeys(map) && map.containsKey("configValue")) {
                return from(map["configValue"])
            }
            // Missing flags become false rather than null, and thresholds are normalized by
            // asConfigString.
            return AiOrderQuantityFilterConfig(
                filterSwitch = parseBool(mapValue(map, "filterSwitch")),
                enableEmpty = parseBool(mapValue(map, "enableEmpty")),
                enableLess = parseBool(mapValue(map, "enableLess")),
                enableEq = parseBool(mapValue(map, "enableEq")),
                enableGreater = parseBool(mapValue(map, "enableGreater")),
                lessValue = asConfigString(mapValue(map, "lessValue")),
                eqValue = asConfigString(mapValue(map, "eqValue")),
                greaterValue = asConfigString(mapValue(map, "greaterValue"))
            )
        }

        private fun parseJsonString(text: String): AiOrderQuantityFilterConfig? {
            // Blank text, "{}" and "null" give defaults; otherwise Gson matches field names
            // exactly, unlike the case-insensitive map path.
            if (text.isBlank() || text == "{}" || text == "null") return AiOrderQuantityFilterConfig()
            return JsonUtil.gson.fromJson(text, AiOrderQuantityFilterConfig::class.java)
        }

        /**
         * Exact key lookup first, then the first entry whose key string matches ignoring case.
         */
        private fun mapValue(map: Map<*, *>, key: String): Any? {
            map[key]?.let { return it }
            return map.entries.firstOrNull { it.key?.toString()?.equals(key, ignoreCase = true) == true }?.value
        }

        /**
         * " 10.50 " becomes "10.5", and 1E+2 becomes "100" because toPlainString avoids exponent
         * form. Non-numeric text is only trimmed, and null gives an empty string.
         */
        fun formatDisplayValue(value: String?): String {
            val trimmed = value?.trim().orEmpty()
            val decimal = trimmed.toBigDecimalOrNull()
            return if (decimal != null) {
                decimal.stripTrailingZeros().toPlainString()
            } else {
                trimmed
            }
        }

        /**
         * Numbers are truncated by toInt, so 0.5 reads as false; among strings only "true" in any
         * case and "1" are true.
         */
        fun parseBool(value: Any?): Boolean = when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().equals("true", ignoreCase = true) || value.trim() == "1"
            else -> false
        }

        /**
         * Numbers keep their toString form, so a Gson double 5.0 stays "5.0"; empty text or a
         * literal "null" becomes null.
         */
        private fun asConfigString(value: Any?): String? {
            val text = when (value) {
                null -> return null
                is Number -> value.toString()
                else -> value.toString().trim()
            }
            return text.takeIf { it.isNotEmpty() && it != "null" }
        }
    }
}
