/*
 * Carries a read-only thirdId and content, both null by default.
 */
package com.talderia.core.data

class EventWxCreateCustomer(
    val thirdId: String? = null,
    val content: String? = null
)
