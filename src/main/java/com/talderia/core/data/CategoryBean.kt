/*
 * A sale category id and its name; both fields are optional.
 */
package com.talderia.core.data

data class CategoryBean(
    var saleCategoryId: String? = null,
    var saleCategoryName: String? = null
)
