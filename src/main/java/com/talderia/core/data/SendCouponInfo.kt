/*
 * A JsonParcelable declaring no fields; its CREATOR companion is a JsonCreator for this class.
 */
package com.talderia.core.data

class SendCouponInfo() : JsonParcelable() {
    companion object CREATOR : JsonCreator<SendCouponInfo>(SendCouponInfo::class.java)
}
