/*
 * Carries stock totals together with a list of ProductStockInfo entries.
 */
package com.talderia.core.data

class ProductStockResponse {
    var pipelineStockNum:String?=null
    var realStockNum:String?=null
    var totalStockList: ArrayList<ProductStockInfo>?=null
    var totalStockNum=0
}
