/*
 * Carries summary sales statistics such as order count, sale amount and gross profit, each kept as
 * a nullable String rather than a number.
 */
package com.talderia.simple_order.data

data class SalesStatSummaryBean(
    val customerCount: String? = null,
    val employeeCount: String? = null,
    val goodsNum: String? = null,
    val grossProfit: String? = null,
    val grossProfitRate: String? = null,
    val orderCount: String? = null,
    val saleAmount: String? = null,
    val saleNum: String? = null
)
