package com.talderia.simple_order.data

/**
 * 打印规格配码
 */
data class SkuPrintGoodsBean(
        var goodsId: String? = null,
        var goodsName: String? = null,
        var goodsPicUrl: String? = null,
        var manufacturerCode: String? = null,
        var goodsBarCode: String? = null,
        var specType: Int? = null,
        var stockUnits: List<SkuPrintStockUnitBean>? = null,
        var stockTotalNum: String? = null,
        var stockBaseUnitName: String? = null,
        var skuList: List<SkuPrintSkuBean>? = null)
