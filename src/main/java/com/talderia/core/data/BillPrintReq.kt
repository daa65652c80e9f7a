/*
 * Carries optional filter settings for a bill print request across an Android Parcel.
 * writeToParcel and createFromParcel must handle the fields in the same order, and each nullable
 * Boolean takes one or two ints.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Every field defaults to null, so an empty BillPrintReq() is valid and round-trips as all nulls.
 */
data class BillPrintReq(
    var createTimeStart: String? = null,
    var createTimeEnd: String? = null,
    var customerId: String? = null,
    var storeIds: String? = null,
    var bankStoreIds: MutableList<String>? = null,
    var isRemark: Boolean? = null,
    var isAddress: Boolean? = null,
    var type: String? = null,
    var supplierId: String? = null,
    var settleStatuses: String? = null  //结算状态
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(createTimeStart)
        parcel.writeString(createTimeEnd)
        parcel.writeString(customerId)
        parcel.writeString(storeIds)
        parcel.writeStringList(bankStoreIds)
        // Nullable booleans: a presence flag, then the value when present
        val isRemark = isRemark
        if (isRemark == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isRemark) 1 else 0)
        }
        val isAddress = isAddress
        if (isAddress == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isAddress) 1 else 0)
        }
        parcel.writeString(type)
        parcel.writeString(supplierId)
        parcel.writeString(settleStatuses)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BillPrintReq> {
        override fun createFromParcel(parcel: Parcel): BillPrintReq {
            // Arguments are positional and match the write order, so reordering either side shifts
            // every later field. For example, isRemark = false is written as 1 then 0 and is read
            // back as false.
            return BillPrintReq(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<BillPrintReq?> {
            return arrayOfNulls(size)
        }
    }
}
