package com.talderia.core.data;

import java.util.HashMap;

/**
 * Posted when the time ranges of data permissions change: each permission id to its range code
 * (map) and to its custom day count (dayMap). Java, so posters and subscribers may hold the
 * values as nullable or not.
 */
public class EventHashMap {
    public final HashMap<String, Integer> map;
    public final HashMap<String, Integer> dayMap;

    public EventHashMap(HashMap<String, Integer> map, HashMap<String, Integer> dayMap) {
        this.map = map;
        this.dayMap = dayMap;
    }
}
