/*
 * A nullable title and value pair, both strings.
 */
package com.talderia.core.data

data class ShareDataItem(
    var title: String? = null,
    var value: String? = null
)
