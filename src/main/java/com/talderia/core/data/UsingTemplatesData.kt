/*
 * A template's id and templateName, both nullable.
 */
package com.talderia.core.data

data class UsingTemplatesData(
    var id: String? = null,
    var templateName: String? = null
)
