/*
 * Holds one SKU's details, its base stock and its per-unit stock list; every field is nullable and
 * defaults to null.
 */
package com.talderia.simple_order.data

data class SkuPrintSkuBean(
    var skuId: String? = null,
    var specName: String? = null,
    var skuCode: String? = null,
    var skuPicUrl: String? = null,
    var baseUnitName: String? = null,
    var baseStockNum: String? = null,
    var unitStockList: MutableList<SkuPrintUnitStockBean>? = null
)
