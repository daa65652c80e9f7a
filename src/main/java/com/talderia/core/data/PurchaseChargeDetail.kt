/*
 * Parcelable record of an amount with its settlement identifiers. It is written as three nullable
 * strings in field order, and Creator reads them back in that same order.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class PurchaseChargeDetail(
    var amount: String? = null,
    var settleWayId: String? = null,
    var settleWayName: String? = null,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(settleWayId)
        parcel.writeString(settleWayName)
    }

    class Creator : Parcelable.Creator<PurchaseChargeDetail> {
        override fun createFromParcel(parcel: Parcel): PurchaseChargeDetail {
            // The argument order must match writeToParcel exactly, since the parcel holds no field
            // names.
            return PurchaseChargeDetail(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PurchaseChargeDetail?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PurchaseChargeDetail> = Creator()
    }
}
