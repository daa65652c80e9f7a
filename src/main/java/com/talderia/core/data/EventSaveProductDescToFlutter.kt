/*
 * Carries a single read-only data string, which may be null.
 */
package com.talderia.core.data

class EventSaveProductDescToFlutter(
    val data: String? = null
)
