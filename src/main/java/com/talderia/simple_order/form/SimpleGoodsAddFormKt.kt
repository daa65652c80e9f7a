/*
 * Converts ProductAttributeBean entries into GoodsExtendsAttributeAO objects for the form, exposed
 * to Java as the SimpleGoodsAddFormKt class.
 */
@file:JvmName("SimpleGoodsAddFormKt")

package com.talderia.simple_order.form

import com.talderia.core.data.ProductAttributeBean

import java.util.ArrayList

fun buildGoodsExtendsAttributes(attributes: List<ProductAttributeBean>?): ArrayList<GoodsExtendsAttributeAO>? {
    if (attributes.isNullOrEmpty()) return null
    // 跳过没有 attributeId 的属性,排序值取其在原列表中的下标
    val result = attributes.mapIndexedNotNull { index, bean ->
        val attributeId = bean.attributeId?.takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
        // Sort keeps the original index, so for the beans [a, blank attributeId, c] the results
        // get sort 0 and 2. Empty ids become null.
        GoodsExtendsAttributeAO(
            id = bean.id?.takeIf { it.isNotEmpty() },
            attributeId = attributeId,
            attributeValue = bean.attributeValue,
            attributeValueId = bean.attributeValueId?.takeIf { it.isNotEmpty() },
            sort = index
        )
    }
    // Returns null rather than an empty list when no entry survives.
    return if (result.isEmpty()) null else ArrayList(result)
}
