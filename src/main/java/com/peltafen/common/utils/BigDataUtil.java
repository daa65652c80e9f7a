package com.peltafen.common.utils;

import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands data too big for an Intent from one screen to the next, in memory: the receiver takes it
 * out once.
 */
public class BigDataUtil {

    private static final Map<String, Parcelable> DATA = new HashMap<>();

    public static synchronized void putBigData(String key, Parcelable data) {
        DATA.put(key, data);
    }

    /** Takes the data stored under key out, or returns null when there is none of that type. */
    public static synchronized <T> T getParcelable(String key, Class<T> type) {
        Parcelable data = DATA.remove(key);
        return type.isInstance(data) ? type.cast(data) : null;
    }
}
