/*
 * Carries unsettled-customer totals (amount, balance, debt and customer count), each a nullable
 * string that defaults to null.
 */
package com.talderia.simple_order.data

data class QueryUnSettleCustomerStaticSumBean(
    val totalAmount: String? = null,
    val totalBalance: String? = null,
    val totalDebt: String? = null,
    val unSettleCustomerNum: String? = null
)
