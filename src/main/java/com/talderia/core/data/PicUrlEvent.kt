/*
 * Carries a single read-only url, which may be null.
 */
package com.talderia.core.data

class PicUrlEvent(
    val url: String? = null
)
