/*
 * Holds a printer's device, paper, bill and store settings plus a selection flag, and makes it
 * Parcelable so it can be passed between Android components. writeToParcel writes eighteen values
 * in declaration order, and createFromParcel reads them back positionally into the constructor.
 * Adding, removing or reordering a field therefore needs the same change in both, or every later
 * field is read wrong.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class YunPrintData(
    var id: String? = "",
    var deviceId: String? = "",
    var deviceKey: String? = "",
    var devicePort: String? = "",
    var driverName: String? = "",
    var paperType: Int? = 0,
    var paperTypeStr: String? = "",
    var printerId: String? = "",
    var printerName: String? = "",
    var billType: String? = "",
    var billTypes: ArrayList<String?>? = null,
    var billName: String? = "",
    var billNames: ArrayList<String?>? = null,
    var storeId: String? = "",
    var storeName: String? = "",
    var remark: String? = "",
    var stateCode: String? = "",
    var isChoose: Boolean = false
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(deviceId)
        parcel.writeString(deviceKey)
        parcel.writeString(devicePort)
        parcel.writeString(driverName)
        // Nullable Int: presence flag followed by the value
        val paperType = paperType
        if (paperType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(paperType)
        }
        parcel.writeString(paperTypeStr)
        parcel.writeString(printerId)
        parcel.writeString(printerName)
        parcel.writeString(billType)
        // A null list is written as a marker that createStringArrayList turns back into null, so
        // null and empty bill lists stay distinct after the round trip.
        parcel.writeStringList(billTypes)
        parcel.writeString(billName)
        parcel.writeStringList(billNames)
        parcel.writeString(storeId)
        parcel.writeString(storeName)
        parcel.writeString(remark)
        parcel.writeString(stateCode)
        // Stored as 1 or 0; the reader treats any nonzero value as true.
        parcel.writeInt(if (isChoose) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<YunPrintData> {
        override fun createFromParcel(parcel: Parcel): YunPrintData {
            // The paperType flag decides whether a second int is consumed: flag 0 yields null and
            // the next read goes straight to paperTypeStr.
            return YunPrintData(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        /**
         * Returns a null-filled array of the requested size for the Parcelable framework to fill.
         */
        override fun newArray(size: Int): Array<YunPrintData?> {
            return arrayOfNulls(size)
        }
    }

}
