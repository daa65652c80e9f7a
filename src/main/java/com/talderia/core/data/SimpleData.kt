/*
 * Wraps one nullable name string.
 */
package com.talderia.core.data

data class SimpleData(
    var name: String? = null
)
