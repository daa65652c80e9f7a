/*
 * Describes one specification of a goods item, with its prices and real stock held as strings and
 * its units as a ProductUnitBean list. SimpleGoodsAddForm gathers these in simpleGoodsSkuAOS, and
 * every field defaults to null, so a partly filled specification can be built.
 */
package com.talderia.simple_order.form

import com.talderia.core.data.ProductUnitBean

import java.util.ArrayList

class ProductSkuBean(
    /**
     * 商品成本价
     */
    var costPrice: String? = null,
    /**
     * 商品移动成本价
     */
    var movingCostPrice: String? = null,
    /**
     * 商品采购成本价
     */
    var purchaseCostPrice: String? = null,
    /**
     * 主键
     */
    var id: String? = null,
    /**
     * 规格名称
     */
    var specName: String? = null,
    /**
     * 是否启用
     */
    var isEnable: Int? = null,
    /**
     * 真实库存
     */
    var realStockNum: String? = null,
    /**
     * 单位列表
     */
    var simpleGoodsUnitAOS: ArrayList<ProductUnitBean>? = null,
    /**
     * sku编码
     */
    var skuCode: String? = null,
    /**
     * 商品备注
     */
    var remark: String? = null
)
