package com.talderia.core.data

/** A goods line of an order grouped by goods, with its colour and size lines in skuList. */
data class ProductBeanNew(
    var id: String? = null,
    var num: String? = null,
    var color: String? = null,
    var colorId: String? = null,
    var size: String? = null,
    var sizeId: String? = null,
    var skuId: String? = null,
    var skuCode: String? = null,
    var manufacturerCode: String? = null,
    var location: Int? = null,
    var skuList: ArrayList<ProductSkuAos>? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<ProductBeanNew>(ProductBeanNew::class.java)
}
