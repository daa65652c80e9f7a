package com.talderia.core.data

class EventHashMap(
    val map: HashMap<String,Int?>? = null,
    val dayMap: HashMap<String,Int?>? = null
)
