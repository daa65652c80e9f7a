/*
 * A named tree node whose children are nodes of the same type.
 */
package com.talderia.core.data

data class ClassifyMultiBean(
    var id: String? = null,
    var name: String? = null,
    var children: ArrayList<ClassifyMultiBean>? = null
)
