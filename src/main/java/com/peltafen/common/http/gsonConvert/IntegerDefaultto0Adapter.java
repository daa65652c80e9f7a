package com.peltafen.common.http.gsonConvert;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/** Reads an empty string as 0 and a decimal as its whole part. */
public class IntegerDefaultto0Adapter implements JsonDeserializer<Integer> {

    @Override
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String s = json.getAsString();
        return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
    }
}
