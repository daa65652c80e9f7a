/*
 * Immutable holder of an optional url and text, both null by default.
 */
package com.talderia.core.data

class RefreshH5Event(
    val url: String? = null,
    val text: String? = null
)
