/*
 * Gson adapter that reads an Int? from a number, boolean, string or null token, and writes it back
 * as a JSON number or null.
 */
package com.talderia.core.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.util.Locale

/**
 * 兼容后端返回 Int / Boolean / String / 空值
 * 统一转换为 Int?
 * true  -> 1
 * false -> 0
 */
class IntBooleanTypeAdapter : TypeAdapter<Int?>() {

    override fun read(reader: JsonReader): Int? {
        return when (reader.peek()) {

            // nextInt throws for a fraction such as 1.5 or for a number outside Int range.
            JsonToken.NUMBER -> reader.nextInt()

            JsonToken.BOOLEAN -> if (reader.nextBoolean()) 1 else 0

            JsonToken.STRING -> {
                val raw = reader.nextString()
                // Input is trimmed and compared case-insensitively, so " TRUE " gives 1 and " 12 "
                // gives 12, while "1.0" or "abc" give null.
                val text = raw.trim()
                when (text.lowercase(Locale.ROOT)) {
                    "true" -> 1
                    "false" -> 0
                    else -> text.toIntOrNull()
                }
            }

            JsonToken.NULL -> {
                reader.nextNull()
                null
            }

            else -> {
                // Arrays and objects are skipped whole, so the reader stays positioned for the
                // next field.
                reader.skipValue()
                null
            }
        }
    }

    override fun write(writer: JsonWriter, value: Int?) {
        if (value == null) writer.nullValue()
        else writer.value(value)
    }
}
