/*
 * A JsonParcelable declaring no fields; its CREATOR companion is a JsonCreator for this class.
 */
package com.talderia.core.data

class PurchaseOrderBean() : JsonParcelable() {
    companion object CREATOR : JsonCreator<PurchaseOrderBean>(PurchaseOrderBean::class.java)
}
