package com.peltafen.common.http.gsonConvert;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/** Reads true/false, and numbers as 0 = false, anything else = true; an empty string is false. */
public class BooleanDefault0Adapter implements JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String s = json.getAsString();
        if (s.isEmpty() || "false".equalsIgnoreCase(s)) {
            return false;
        }
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        return Double.parseDouble(s) != 0;
    }
}
