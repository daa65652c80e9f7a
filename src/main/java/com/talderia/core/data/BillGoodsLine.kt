package com.talderia.core.data

/** One goods line sold or returned on a customer statement. */
data class BillGoodsLine(
    var orderNo: String? = null,
    var goodsName: String? = null,
    var manufacturerCode: String? = null,
    var color: String? = null,
    var size: String? = null,
    var isSpecialFee: Boolean? = null,
    var num: Int? = null,
    var numStr: String? = null,
    var goodsData: String? = null,
    var unitPrice: String? = null,
    var transMoney: String? = null
)
