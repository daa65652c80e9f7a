/*
 * Holds a print agent health report as four nullable strings.
 */
package com.talderia.core.data

data class PrintAgentHealth(
    val status: String? = null,
    val timestamp: String? = null,
    val service: String? = null,
    val version: String? = null
)
