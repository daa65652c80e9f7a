/*
 * Carries a quantity, a ratio and a unit name, all optional strings, through an Android Parcel.
 * writeToParcel writes num, ratio and unitName in that order, and CREATOR reads them back
 * positionally in the same order.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class SimpleGoodsUnitOutboundNumDTO(var num: String? = null,
                                         var ratio: String? = null,
                                         var unitName: String? = null) : Parcelable {
    companion object CREATOR : Parcelable.Creator<SimpleGoodsUnitOutboundNumDTO> {
        override fun createFromParcel(parcel: Parcel): SimpleGoodsUnitOutboundNumDTO {
            // Null strings survive the round trip because writeString and readString both handle
            // null.
            return SimpleGoodsUnitOutboundNumDTO(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<SimpleGoodsUnitOutboundNumDTO?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must mirror createFromParcel, or values land in the wrong fields without any
     * error.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(num)
        parcel.writeString(ratio)
        parcel.writeString(unitName)
    }
}
