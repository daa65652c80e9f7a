/*
 * Plain data holder for one product's update error and its identifying fields.
 */
package com.talderia.core.data

data class ProductUpdateErrorBean(
    var errorMessage:String?=null,
    var goodsId: String = "",
    var goodsName: String = "",
    var manufacturerCode: String?=null,
    var picUrl: String?=null,
)
