/*
 * A singleton over SharedPreferences files of the application context. Every write goes through
 * edit()...apply(). Parcelables are parcelled, Base64-encoded without line breaks and stored as
 * strings, then read back by unmarshalling those bytes through the type's public static CREATOR.
 * The boolean, long and contains methods use only the default file.
 */
package com.peltafen.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.peltafen.common.GlobalApplication;

/**
 * A key-value store on SharedPreferences: the two-argument methods use the default file, the
 * three-argument ones the file named first. Parcelables are stored as their parcelled bytes.
 */
public class KVUtils {

    /**
     * The file used by every method that takes no name argument.
     */
    private static final String DEFAULT_NAME = "kv_default";
    private static final KVUtils INSTANCE = new KVUtils();

    public static KVUtils get() {
        return INSTANCE;
    }

    /**
     * Looked up on every call through GlobalApplication's context, so this object holds no
     * preferences reference of its own.
     */
    private SharedPreferences sp(String name) {
        return GlobalApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        putString(DEFAULT_NAME, key, value);
    }

    public void putString(String name, String key, String value) {
        // apply updates the in-memory values at once and writes to disk later, so a read right
        // after sees the new value.
        sp(name).edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // null is the default, so a missing key gives null.
        return getString(DEFAULT_NAME, key, null);
    }

    public String getString(String key, String defaultValue) {
        return getString(DEFAULT_NAME, key, defaultValue);
    }

    public String getString(String name, String key, String defaultValue) {
        return sp(name).getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        putInt(DEFAULT_NAME, key, value);
    }

    public void putInt(String name, String key, int value) {
        sp(name).edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        // A missing key reads as 0, the same as a stored 0; contains tells the two apart.
        return getInt(DEFAULT_NAME, key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return getInt(DEFAULT_NAME, key, defaultValue);
    }

    public int getInt(String name, String key, int defaultValue) {
        return sp(name).getInt(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        sp(DEFAULT_NAME).edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp(DEFAULT_NAME).getBoolean(key, defaultValue);
    }

    public void putLong(String key, long value) {
        sp(DEFAULT_NAME).edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return sp(DEFAULT_NAME).getLong(key, defaultValue);
    }

    public void putParcelable(String key, Parcelable value) {
        putParcelable(DEFAULT_NAME, key, value);
    }

    public void putParcelable(String name, String key, Parcelable value) {
        // The parcel comes from the pool, and the finally block recycles it even when
        // writeToParcel throws.
        Parcel parcel = Parcel.obtain();
        try {
            // Flags 0: the value is written as a stored value, not as a return value.
            value.writeToParcel(parcel, 0);
            // marshall gives the raw parcel bytes, and NO_WRAP keeps the Base64 text on one line;
            // getParcelable decodes it with the same flag.
            putString(name, key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
        } finally {
            parcel.recycle();
        }
    }

    public <T extends Parcelable> T getParcelable(String key, Class<T> type) {
        return getParcelable(DEFAULT_NAME, key, type);
    }

    /** The stored value read back through the type's CREATOR, or null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T getParcelable(String name, String key, Class<T> type) {
        String stored = getString(name, key, null);
        // A key never written, or since removed, returns null before any decoding.
        if (stored == null) {
            return null;
        }
        byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // CREATOR reads.
            parcel.setDataPosition(0);
            // Reads the public static CREATOR field by reflection. A type without one throws a
            // ReflectiveOperationException, which is rethrown below as IllegalArgumentException.
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) type.getField("CREATOR").get(null);
            return creator.createFromParcel(parcel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " has no CREATOR", e);
        } finally {
            parcel.recycle();
        }
    }

    public boolean contains(String key) {
        return sp(DEFAULT_NAME).contains(key);
    }

    public void remove(String key) {
        remove(DEFAULT_NAME, key);
    }

    public void remove(String name, String key) {
        sp(name).edit().remove(key).apply();
    }

    /** Empties the file of that name. */
    public void clear(String name) {
        // Removes every key of that file, including keys this class did not write.
        sp(name).edit().clear().apply();
    }
}
