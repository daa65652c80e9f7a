/*
 * Carries a single read-only params string, which may be null.
 */
package com.talderia.core.data

class EventH5Data(
    val params: String? = null
)
