/*
 * A JsonParcelable declaring no fields; its CREATOR companion is a JsonCreator for this class.
 */
package com.talderia.core.data

class PurchasePlanGoodsVos() : JsonParcelable() {
    companion object CREATOR : JsonCreator<PurchasePlanGoodsVos>(PurchasePlanGoodsVos::class.java)
}
