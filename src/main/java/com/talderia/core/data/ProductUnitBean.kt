package com.talderia.core.data

/**
 * One unit of a SKU: its ratio to the base unit, prices, stock and the last sale and purchase in
 * that unit. Some callers pass the first twenty fields by position. isSubtractOrAdd and
 * numTextStyleChangePosition are only the stock editor's state.
 */
data class ProductUnitBean(
    var id: String? = null,
    var isBaseUnit: Int? = null,
    var isDefault: Int? = null,
    var isSale: Int? = null,
    var ratio: String? = null,
    var isPrice: Int? = null,
    var specUnitName: String? = null,
    var stockNum: String? = null,
    var billingCount: String? = null,
    var recentlySaleNum: String? = null,
    var recentlySaleTime: String? = null,
    var recentlySalePrice: String? = null,
    var unitName: String? = null,
    var unitSalePrice: String? = null,
    var recentlyPurchaseNum: String? = null,
    var recentlyPurchaseTime: String? = null,
    var recentlyPurchasePrice: String? = null,
    var unitCostPrice: String? = null,
    var costPrice: String? = null,
    var priceUnitType: Int? = null,
    var conversionType: Int? = null,
    var unitPrice: String? = null,
    var unitWholesalePrice: String? = null,
    var unitType: Int? = null,
    var sort: Int? = null,
    var isSubtractOrAdd: Boolean? = null,
    var numTextStyleChangePosition: Int? = null,
    var skuId: String? = null,
    var barcode: String? = null,
    var stock: String? = null,
    var warningStock: String? = null,
    var skuUnitId: String? = null,
    var remark: String? = null
) : JsonParcelable() {

    @JvmName("defaultFlag")
    fun isDefault() = isDefault

    @JvmName("saleFlag")
    fun isSale() = isSale

    @JvmName("priceFlag")
    fun isPrice() = isPrice

    companion object CREATOR : JsonCreator<ProductUnitBean>(ProductUnitBean::class.java)
}
