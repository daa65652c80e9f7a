package com.talderia.core.data

/** One payment on a supplier statement. */
data class SupplierBillPay(
    var gmtCreate: String? = null,
    var orderNo: String? = null,
    var paidAmount: String? = null,
    var settleWayNames: String? = null
)
