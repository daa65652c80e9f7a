/*
 * Collects the fields of a goods item form: identity, bar code and supplier data, pictures, a list
 * of ProductSkuBean specifications, category ids and extended attributes. Every property is
 * nullable with a null default, so callers set only what they have. goodsExtendsAttributes is the
 * list that buildGoodsExtendsAttributes can produce.
 */
package com.talderia.simple_order.form

import com.talderia.core.data.ProductPicBean

import java.util.ArrayList

class SimpleGoodsAddForm(
    /**
     * 主键
     */
    var id: String? = null,
    /**
     * 是否启用
     */
    var isEnable: Int? = null,
    /**
     * 厂商编码
     */
    var manufacturerCode: String? = null,
    /**
     * 商品条形码
     */
    var goodsBarCode: String? = null,
    /**
     * 商品名称
     */
    var name: String? = null,
    /**
     * 供应商ID
     */
    var supplierId: String? = null,
    /**
     * 供应商
     */
    var supplier: String? = null,
    /**
     * 图片列表
     */
    var picUrls: ArrayList<ProductPicBean>? = null,
    /**
     * 规格列表
     */
    var simpleGoodsSkuAOS: ArrayList<ProductSkuBean>? = null,
    /**
     * 规格类型
     */
    var specType: Int? = null,
    /**
     * 商品参数
     */
    var param: String? = null,
    /**
     * 商品分类id列表
     */
    var categoryIds: List<String>? = null,
    /**
     * 扩展属性列表
     */
    var goodsExtendsAttributes: ArrayList<GoodsExtendsAttributeAO>? = null
)
