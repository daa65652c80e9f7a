/*
 * Wraps two private SharedPreferences files, sp_config for regular values and sp_cache for the
 * cache strings, and opens the file on each call. Writes use apply, so they are saved to disk in
 * the background, while a read made right afterwards already sees the new value in memory. When a
 * key is missing, reads return a fixed default: an empty string, false, 0 or an empty list, unless
 * the caller passes its own default.
 */
package com.peltafen.utils.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Values kept in SharedPreferences. The "cache" values live in a store of their own, apart from
 * the regular one.
 */
public class SpUtils {
    private static final String NAME = "sp_config";
    private static final String CACHE_NAME = "sp_cache";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void saveCacheString(Context context, String key, String value) {
        // Cache strings go in a separate file, so a key here never clashes with a key of the same
        // name in sp_config, and removeValues leaves these values alone.
        context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getCacheString(Context context, String key) {
        return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void saveInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void saveLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // A missing key gives 0L, and the caller has no way to pass another default.
        return sp(context).getLong(key, 0L);
    }

    /** The list is kept as a JSON array, in its order. */
    public static void putList(Context context, String key, List<String> list) {
        // JSONArray keeps the list's order, so the list a, b is stored as ["a","b"] and read back
        // in the same order.
        sp(context).edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public static List<String> getList(Context context, String key) {
        List<String> list = new ArrayList<>();
        // The null default separates a missing key from a stored value. A missing key gives an
        // empty list without any parsing.
        String json = sp(context).getString(key, null);
        if (json == null) return list;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    public static void removeValues(Context context, String key) {
        // Removes the key from sp_config only; values in sp_cache stay.
        sp(context).edit().remove(key).apply();
    }
}
