/*
 * Holds one sale category attribute: its ids, name, control type, enabled and required flags, and
 * sort order.
 */
package com.talderia.simple_order.data

data class SaleCategoryAttributeBean(
    var attributeId: String? = null,
    var attributeName: String? = null,
    var controlType: Int? = 0,
    var isEnable: Boolean? = true,
    var isRequired: Boolean? = false,
    var saleCategoryId: String? = null,
    var sort: Int? = null
)
