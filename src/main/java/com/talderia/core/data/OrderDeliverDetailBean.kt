/*
 * A delivery order's id, creation time and customer name, which parcel as a single JSON string.
 */
package com.talderia.core.data

data class OrderDeliverDetailBean(
    var id: String? = null,
    var gmtCreate: String? = null,
    var customerName: String? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<OrderDeliverDetailBean>(OrderDeliverDetailBean::class.java)
}
