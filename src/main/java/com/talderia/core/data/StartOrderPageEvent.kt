/*
 * Immutable holder of one optional tag string, null by default.
 */
package com.talderia.core.data

class StartOrderPageEvent(
    val tag: String? = null
)
