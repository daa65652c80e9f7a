package com.talderia.core.data

/** One page of a list, with the totals over the whole list. */
data class ResultTotalData<T>(
    var list: ArrayList<T>? = null,
    var total: Int? = null,
    var totalMap: HashMap<String, String>? = null
)
