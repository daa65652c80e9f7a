/*
 * A template entry with id, name and picture; page width and height default to 0.
 */
package com.talderia.core.data

data class TagCustomChild(
    var id: String? = null,
    var templateName: String? = null,
    var picUrl: String? = null,
    var pageWidth: Int = 0,
    var pageHeight: Int = 0
)
