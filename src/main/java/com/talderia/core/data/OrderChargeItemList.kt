/*
 * Wraps a nullable list of OrderChargeItem entries as one object.
 */
package com.talderia.core.data

data class OrderChargeItemList(
    var list: ArrayList<OrderChargeItem>? = null
)
