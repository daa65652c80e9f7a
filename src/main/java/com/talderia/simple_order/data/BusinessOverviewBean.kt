package com.talderia.simple_order.data

/**
 * 经营概况bean
 */
data class BusinessOverviewBean(
    val totalInAmount: String? = null,//累计入库金额
    val totalInOrderCount: String? = null,//累计入库单数
    val totalOutAmount: String? = null,//累计出库金额
    val totalOutOrderCount: String? = null,//累计出库单数
)
