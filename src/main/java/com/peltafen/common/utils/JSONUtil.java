/*
 * Turns JSON text into models, lists or maps, and objects back into text or an org.json
 * JSONObject, all through one shared Gson. The read methods catch JsonParseException and return
 * null in its place.
 */
package com.peltafen.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** JSON by Gson; the parse methods return null for text they cannot read. */
public class JSONUtil {

    /**
     * One instance serves every call, since a default Gson keeps no per-call state.
     */
    private static final Gson GSON = new Gson();

    public static <T> T parseModel(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The TypeToken carries the element type, which a Class argument would lose to erasure, e.g.
     * new TypeToken<List<Foo>>(){}.
     */
    public static <T> List<T> parseModelList(String json, TypeToken<List<T>> type) {
        try {
            return GSON.fromJson(json, type.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Numbers come back as Double, objects as maps, arrays as lists. */
    public static Map<String, Object> jsonToMap(String json) {
        try {
            return GSON.fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String objectToJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * The bean passes through Gson's text first, so the JSONObject holds the fields as Gson names
     * them. A bean that serializes to something other than an object, such as a list, makes
     * JSONObject throw, and the method returns null.
     */
    public static JSONObject beanToJson(Object bean) {
        try {
            return new JSONObject(GSON.toJson(bean));
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject mapToJson(Map<?, ?> map) {
        return new JSONObject(map);
    }
}
