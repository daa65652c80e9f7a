/*
 * Groups TagCustomChild templates under one nullable numeric type.
 */
package com.talderia.core.data

data class TagCustomParent(
    var type: Int? = null,
    var list: ArrayList<TagCustomChild>? = null
)
