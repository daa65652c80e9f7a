/*
 * Describes the stock held in one storage, with fields that Gson fills from JSON.
 */
package com.talderia.core.data

import com.google.gson.annotations.SerializedName

class ProductStockInfo {
    /**
     * Gson fills this list from either a stockDetailList or a skuStockSortVoList key, so both
     * response shapes map here.
     */
    @SerializedName(alternate = ["skuStockSortVoList"], value = "stockDetailList")
    var stockDetailList: List<ProductStockItem>? = null
    var storageId: String? =""
    var pipelineStockNum: String? = null
    var stockNum: String? =""
    var realStockNum: String? = null
    var remindStatus: Int = 0
    var saleNum: String? =""
    var storageName: String? =""
    var isFactory: Boolean = false
    var totalStockNum: String? = null
    var storageType: Int? = null
}
