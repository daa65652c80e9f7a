package com.talderia.core.data

/**
 * Every field defaults to null, so an unset option stays distinct from zero or false.
 */
data class LocalPrintRenderParams(
    val pageWidth: Double? = null, // 页面宽度。
    val pageHeight: Double? = null, //页面高度。
    val isPaging: Boolean? = null, //打印是否启用分页。
    val isPagingNumber: Boolean? = null, //是否启用页码。
    val fontType: Int? = null, // 页面默认字体类型。
    val copies: Int? = null, //打印份数。
    val pageFontSize: Int? = null,//页面默认字体大小。
    val printType: Int? = null,//打印模式。
    val renderMode: Boolean? = null,//渲染模式。
    val templateType: Int? = null, //模板类型。
)
