/*
 * Holds one charge entry: an amount, a settle-way id and name, an optional default flag and an
 * amount string. Gson also accepts "id" and "name" as JSON keys for the settle-way fields. Parcel
 * writing and reading follow one fixed order, and a nullable Boolean is stored as a presence int
 * plus a value int.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class OrderChargeItem(
    var amount: String? = "",
    @SerializedName(alternate = ["id"], value = "settleWayId")
    var settleWayId: String? = "",
    @SerializedName(alternate = ["name"], value = "settleWayName")
    var settleWayName: String? = "",
    var isDefault: Boolean? = null,
    var amountStr: String? = null
):Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(settleWayId)
        parcel.writeString(settleWayName)
        // Presence flag, then the value when set
        val isDefault = isDefault
        if (isDefault == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // A true value is written as 1, 1; false as 1, 0; null as just 0.
            parcel.writeInt(if (isDefault) 1 else 0)
        }
        parcel.writeString(amountStr)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderChargeItem> {
        override fun createFromParcel(parcel: Parcel): OrderChargeItem {
            // Kotlin evaluates the arguments left to right, so the reads run in the same order as
            // the writes.
            return OrderChargeItem(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<OrderChargeItem?> {
            return arrayOfNulls(size)
        }
    }


}
