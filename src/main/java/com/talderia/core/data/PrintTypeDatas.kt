package com.talderia.core.data

/** A choice in a printer setting list (brand, paper size, template). */
data class PrintTypeDatas(
    var id: String? = null,
    var name: String? = null,
    var isDefault: Boolean? = null
)
