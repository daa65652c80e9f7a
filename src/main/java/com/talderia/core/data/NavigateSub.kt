/*
 * A status string plus a map of values, either of which may be null.
 */
package com.talderia.core.data

data class NavigateSub(
    var status: String? = null,
    var data: HashMap<String,Any?>? = null
)
