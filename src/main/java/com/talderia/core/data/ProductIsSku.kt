/*
 * Data class, not Parcelable, holding SKU flags, scan code and goods ids, all nullable.
 */
package com.talderia.core.data

data class ProductIsSku(
        var isSku: Boolean? = null,
        var isManufacturerCode: Boolean? = null,
        var scanCode: String? = null,
        var goodsId: String? = null,
        var headGoodsId: String? = null
)
