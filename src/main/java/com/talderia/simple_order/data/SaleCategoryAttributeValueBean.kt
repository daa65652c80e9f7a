/*
 * Holds one attribute's chosen value for a sale category; every field is nullable and mutable.
 */
package com.talderia.simple_order.data

data class SaleCategoryAttributeValueBean(
    var attributeId: Long? = null,
    var attributeName: String? = null,
    var attributeValue: String? = null,
    var attributeValueId: Long? = null
)
