package com.talderia.core.data

/** One page of a list the server returns. */
data class ResultData<T>(
    var list: ArrayList<T>? = null,
    var total: Int? = null,
    var pages: Int? = null
)
