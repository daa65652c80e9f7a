/*
 * An id that must be given and cannot be null.
 */
package com.talderia.core.data

class HandleImageScanDataEvent(
    val id: String
)
