/*
 * Carries three supplier totals as nullable strings, each defaulting to null.
 */
package com.talderia.simple_order.data

class SupplierAccountTotalBean(
        var supplierTotalNum: String? = null,
        var supplierTotalBalance: String? = null,
        var supplierTotalPurchaseAmount: String? = null
)
