/*
 * Holds one goods item's stock summary, with counts and prices as nullable strings, and splits
 * stock per storage through storageGraphList entries of ProductStockInfo.
 */
package com.talderia.core.data

/**
 * Every property defaults to null, so a no-argument instance is possible and absent values stay
 * null.
 */
data class ProductStockBean (
    var categoryId: String? = null,
    var categoryName: String? = null,
    var costPrice: String? = null,
    var createDays: String? = null,
    var factoryWaitingNum: String? = null,
    var gmtCreate: String? = null,
    var goodsId: String? = null,
    var goodsName: String? = null,
    var manufacturerCode: String? = null,
    var picUrl: String? = null,
    var picUrlList: List<Any?>? = null,
    var pipelineStockNum: String? = null,
    var priceList: List<Any?>? = null,
    var realStockNum: String? = null,
    var saleCategoryName: String? = null,
    var skuGraphList: List<Any?>? = null,
    var storageGraphList: List<ProductStockInfo>? = null,
    var supplier: String? = null,
    var supplierId: String? = null,
    var totalStockNum: String? = null,
)
