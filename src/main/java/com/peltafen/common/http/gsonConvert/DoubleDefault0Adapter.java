/*
 * A Gson deserializer for Double fields that turns an empty JSON string into 0 and parses any
 * other text, such as "3.5", with Double.parseDouble.
 */
package com.peltafen.common.http.gsonConvert;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/** Reads an empty string as 0. */
public class DoubleDefault0Adapter implements JsonDeserializer<Double> {

    @Override
    public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String s = json.getAsString();
        return s.isEmpty() ? 0d : Double.parseDouble(s);
    }
}
