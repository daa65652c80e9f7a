/*
 * Holds one print template record, where every property is nullable and defaults to null, so a
 * record can be built from any subset of values. Extending ItemModel adds a separate name and
 * selection flag.
 */
package com.talderia.simple_order.print.model

/**
 * Only id and name are var, so only they can be reassigned; ItemModel's itemName and isSelected
 * are left out of equals, hashCode, copy and toString.
 */
data class LongImagePreviewCloudBoxDataModel(
    val autoScaling: Int? = null,
    val billType: Int? = null,
    val billTypeStr: String? = null,
    val content: String? = null,
    val contentStr: String? = null,
    val copies: Int? = null,
    val creatorId: String? = null,
    val editorId: String? = null,
    val enable: Boolean? = null,
    val gmtCreate: String? = null,
    val gmtModified: String? = null,
    var id: String? = null,
    val isDefault: Boolean? = null,
    val isDeleted: Boolean? = null,
    val jobFile: String? = null,
    var name: String? = null,
    val pageHeight: Int? = null,
    val pageSize: String? = null,
    val pageWidth: Int? = null,
    val printType: Int? = null,
    val printTypeStr: String? = null,
    val scalingSize: Int? = null,
    val sizeType: Int? = null,
    val templateInfo: String? = null,
    val templateName: String? = null,
    val templateType: Int? = null,
    val tenantId: String? = null,
    val version: Int? = null
) : ItemModel()
