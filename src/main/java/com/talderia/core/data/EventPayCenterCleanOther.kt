/*
 * Carries a single read-only OrderChargeItem, which may be null.
 */
package com.talderia.core.data

class EventPayCenterCleanOther(
    val orderChargeItem: OrderChargeItem? = null
)
