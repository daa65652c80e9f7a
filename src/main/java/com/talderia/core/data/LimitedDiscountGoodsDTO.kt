/*
 * Has no fields, and it parcels through JsonParcelable as a JSON string.
 */
package com.talderia.core.data

class LimitedDiscountGoodsDTO() : JsonParcelable() {
    companion object CREATOR : JsonCreator<LimitedDiscountGoodsDTO>(LimitedDiscountGoodsDTO::class.java)
}
