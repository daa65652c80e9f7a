package com.talderia.core.data

data class BillTypeData(
    var billType: Int? = null,
    var name: String? = null,
    var isCheck: Boolean? = null
)
