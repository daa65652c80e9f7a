/*
 * Holds only a nullable order id, which defaults to null.
 */
package com.talderia.core.data

data class OrderResponse(
    var id:String? = null,
)
