package com.talderia.core.data

/** One purchased goods line on a supplier statement. */
data class SupplierBillDetail(
    var gmtCreate: String? = null,
    var orderNo: String? = null,
    var goodsName: String? = null,
    var num: String? = null,
    var unitPrice: String? = null,
    var transMoney: String? = null
)
