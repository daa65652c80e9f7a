/*
 * One unit's id, name and stock count, all nullable strings defaulting to null.
 */
package com.talderia.simple_order.data

data class SkuPrintUnitStockBean(
    var unitId: String? = null,
    var unitName: String? = null,
    var stockNum: String? = null
)
