/*
 * Carries one SKU's color, size, ids and stock count and makes it Parcelable; writeToParcel and
 * createFromParcel walk the same five fields in the same order, so a change to one must be
 * mirrored in the other.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class WarehouseSkuReq(
    var color: String? = null,
    var size: String? = null,
    var skuId: String? = null,
    var skuCode: String? = null,
    var stockNum: Int? = 0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(color)
        parcel.writeString(size)
        parcel.writeString(skuId)
        parcel.writeString(skuCode)
        // Nullable Int: presence flag followed by the value
        val stockNum = stockNum
        if (stockNum == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(stockNum)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WarehouseSkuReq> {
        override fun createFromParcel(parcel: Parcel): WarehouseSkuReq {
            // Arguments are positional and follow the write order; when the flag read is 0 the
            // second readInt is skipped, so a null stockNum comes back as null.
            return WarehouseSkuReq(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<WarehouseSkuReq?> {
            return arrayOfNulls(size)
        }
    }

}
