package com.talderia.core.data

/** A supplier statement over several purchase orders, as printed. */
data class SupplierBillBatchData(
    var startAmount: String? = null,
    var endAmount: String? = null,
    var realAmount: String? = null,
    var paidAmount: String? = null,
    var numTotal: String? = null,
    var goodsAmountTotal: String? = null,
    var cancelAmountTotal: String? = null,
    var paidAmountTotal: String? = null,
    var unclearAmountTotal: String? = null,
    var printMap: HashMap<String,Any>? = null,
    var purchaseOrderList: ArrayList<SupplierBillOrder>? = null
)
