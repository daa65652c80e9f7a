package com.talderia.core.data

/** One payment, top-up or stored-value use on a customer statement. */
data class BillRecord(
    var orderNo: String? = null,
    var paidAmount: String? = null,
    var paymentAmount: String? = null,
    var giftAmount: String? = null,
    var paymentInfo: String? = null,
    var settleWayNames: String? = null,
    var storedValueAmount: String? = null
)
