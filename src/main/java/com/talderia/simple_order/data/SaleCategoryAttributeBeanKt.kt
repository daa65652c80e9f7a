/*
 * Builds a ProductAttributeBean from a sale-category attribute definition, optionally merging in
 * an existing bean.
 */
package com.talderia.simple_order.data

import com.talderia.core.data.ProductAttributeBean

fun SaleCategoryAttributeBean.toProductAttributeBean(existing: ProductAttributeBean? = null): ProductAttributeBean {
    // Without an existing bean, value fields become empty strings and id and sort stay null.
    return ProductAttributeBean(
        id = existing?.id,
        attributeId = this.attributeId ?: "",
        attributeName = this.attributeName ?: "",
        attributeValue = existing?.attributeValue ?: "",
        attributeValueId = existing?.attributeValueId ?: "",
        controlType = this.controlType,
        isRequired = this.isRequired,
        sort = existing?.sort
    )
}
