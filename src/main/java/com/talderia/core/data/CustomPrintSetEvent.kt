package com.talderia.core.data

/**
 * Holds a read-only bill type and content id, both null by default.
 */
class CustomPrintSetEvent(
    val billType: Int? = null,
    val contentId: String? = null
)
