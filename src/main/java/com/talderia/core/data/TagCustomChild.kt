package com.talderia.core.data

data class TagCustomChild(
    var id: String? = null,
    var templateName: String? = null,
    var picUrl: String? = null,
    var pageWidth: Double = 0.0,
    var pageHeight: Double = 0.0
)
