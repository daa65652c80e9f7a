/*
 * Generic wrapper pairing a success flag and message with a payload of any type, all nullable.
 */
package com.talderia.core.data

data class PrintAgentResponse<T>(
    val success: Boolean? = null,
    val data: T? = null,
    val message: String? = null
)
