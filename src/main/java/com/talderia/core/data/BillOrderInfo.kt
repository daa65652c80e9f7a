package com.talderia.core.data

/** One order on a customer statement. */
data class BillOrderInfo(
    var orderNo: String? = null,
    var saleNum: Int? = null,
    var refundNum: Int? = null,
    var totalNumStr: String? = null,
    var num: Int? = null,
    var unitPrice: String? = null,
    var realAmount: String? = null,
    var transMoney: String? = null,
    var integralAmount: String? = null,
    var paidAmount: String? = null,
    var storedValueAmount: String? = null
)
