/*
 * Wraps store income and expense totals, which stay null until they are set.
 */
package com.talderia.simple_order.data

class StoreIncomeAndExpensesBean(
    var storePaymentInfo: StorePaymentInfoBean? = null
)
