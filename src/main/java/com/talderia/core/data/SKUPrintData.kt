package com.talderia.core.data

/** The label print data of goods, as text and as base64. */
data class SKUPrintData(
    var printText: String? = null,
    var printTextBase64: String? = null
)
