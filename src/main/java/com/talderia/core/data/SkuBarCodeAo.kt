/*
 * Holds the color, size and SKU identifiers and names for one SKU barcode entry.
 */
package com.talderia.core.data

data class SkuBarCodeAo(
    var colorId: String?   = null,
    var sizeId: String?    = null,
    var skuCode: String?   = null,
    var skuId: String?     = null,
    var color: String?     = null,
    var size: String?      = null
)
