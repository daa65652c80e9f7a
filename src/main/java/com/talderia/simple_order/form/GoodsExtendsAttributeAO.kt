/*
 * Holds one extended attribute of a goods item, with every field optional;
 * buildGoodsExtendsAttributes sets sort from the attribute's source list position.
 */
package com.talderia.simple_order.form

class GoodsExtendsAttributeAO(
    /**
     * 主键
     */
    var id: String? = null,
    /**
     * 扩展属性实体主键
     */
    var attributeId: String? = null,
    /**
     * 扩展属性值
     */
    var attributeValue: String? = null,
    /**
     * 扩展属性值Id
     */
    var attributeValueId: String? = null,
    /**
     * 排序
     */
    var sort: Int? = null
)
