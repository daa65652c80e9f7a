/*
 * Holds one immutable record of template-link metadata, with every property nullable so partly
 * filled data can still be built.
 */
package com.talderia.simple_order.print.model

/**
 * Every property defaults to null, so any subset can be passed by name; the data class derives
 * equals, hashCode, copy and toString from all thirteen properties.
 */
data class LongImagePreviewDataModel(
    val billType: Int? = null,
    val creatorId: String? = null,
    val editorId: String? = null,
    val gmtCreate: String? = null,
    val gmtModified: String? = null,
    val id: String? = null,
    val isDeleted: Boolean? = null,
    val isEnable: Boolean? = null,
    val linkId: String? = null,
    val linkTemplateName: String? = null,
    val tenantId: String? = null,
    val type: Int? = null,
    val version: Int? = null
)
