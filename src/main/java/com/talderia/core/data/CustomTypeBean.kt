/*
 * An id and a name, both optional and both mutable.
 */
package com.talderia.core.data

data class CustomTypeBean(
    var id: String? = null,
    var name: String? = null
)
