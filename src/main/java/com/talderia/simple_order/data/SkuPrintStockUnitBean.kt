/*
 * Pairs a unit name with a count, both nullable strings defaulting to null.
 */
package com.talderia.simple_order.data

data class SkuPrintStockUnitBean(
    var unitName: String? = null,
    var num: String? = null
)
