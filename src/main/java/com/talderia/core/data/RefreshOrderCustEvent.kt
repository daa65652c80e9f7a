/*
 * Immutable holder of one optional customerId, null unless one is passed in.
 */
package com.talderia.core.data

class RefreshOrderCustEvent(
    val customerId: String? = null
)
