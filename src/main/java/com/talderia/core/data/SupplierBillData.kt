package com.talderia.core.data

/** A supplier statement of goods lines and payments, as printed. */
data class SupplierBillData(
    var startAmount: String? = null,
    var endAmount: String? = null,
    var realAmount: String? = null,
    var paidAmount: String? = null,
    var purchaseNumTotal: String? = null,
    var chargeTotal: String? = null,
    var printMap: HashMap<String,Any>? = null,
    var purchaseDetailList: ArrayList<SupplierBillDetail>? = null,
    var payList: ArrayList<SupplierBillPay>? = null
)
