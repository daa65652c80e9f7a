package com.talderia.core.data

/** One purchase order on a supplier statement. */
data class SupplierBillOrder(
    var gmtCreate: String? = null,
    var orderNo: String? = null,
    var num: String? = null,
    var refundNum: String? = null,
    var finalNum: String? = null,
    var goodsAmount: String? = null,
    var cancelAmount: String? = null,
    var paidAmount: String? = null,
    var unclearAmount: String? = null
)
