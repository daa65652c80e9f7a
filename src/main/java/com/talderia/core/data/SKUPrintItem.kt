/*
 * Pairs a goodsId and skuId with a printNum count, all nullable.
 */
package com.talderia.core.data

data class SKUPrintItem(
    var goodsId: String? = null,
    var skuId: String? = null,
    var printNum: Int? = null
)
