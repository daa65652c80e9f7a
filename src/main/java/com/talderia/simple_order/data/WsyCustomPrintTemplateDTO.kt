/*
 * Nullable print template settings such as page size, paging, font, copies, print and template
 * type, and render mode, each defaulting to null.
 */
package com.talderia.simple_order.data

data class WsyCustomPrintTemplateDTO(
    val pageWidth: Number? = null, // 打印机实际宽度
    val pageHeight: Number? = null, // 打印机实际高度
    val isPaging: Boolean? = null, // 是否分页
    val isPagingNumber: Boolean? = null,
    val fontType: Int? = null, // 字体类型
    val copies: Int? = null, // 副本打印
    val pageFontSize: Int? = null, // 字体大小
    val printType: Int? = null, // 打印类型
    val renderMode: Boolean? = null, // 是否使用渲染模式
    val templateType: Int? = null // 模板类型
)
