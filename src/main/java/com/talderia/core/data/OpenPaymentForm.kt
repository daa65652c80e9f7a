/*
 * Holds a single optional status string.
 */
package com.talderia.core.data

data class OpenPaymentForm(
    var status: String? = null
)
