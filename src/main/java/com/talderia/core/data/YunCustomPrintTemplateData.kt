package com.talderia.core.data

/** A custom cloud print template. */
data class YunCustomPrintTemplateData(
    var id: String? = null,
    var name: String? = null,
    var templateName: String? = null,
    var billType: Int? = null,
    var billTypeStr: String? = null,
    var contentStr: String? = null,
    var copies: Int? = null,
    var isDefault: Boolean? = null,
    var pageSize: String? = null,
    var printType: Int? = null,
    var printTypeStr: String? = null,
    var jobFile: String? = null
)
