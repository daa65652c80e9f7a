/*
 * Holds one sale record that Gson can fill from JSON and that Android can pass between components
 * as a Parcelable. writeToParcel and Creator.createFromParcel use the same field order: seven
 * strings, then one string list. A field added to the constructor must be written and read at the
 * same position, or every later value shifts.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Gson fills name from the JSON key "name" or from any of the three alternate keys, so one class
 * serves customer, supplier and employee rows.
 */
data class SaleItem(
    @SerializedName(
        value = "name", alternate = [
            "customerName", "supplierName", "employeeName"
        ]
    ) var name: String? = "",
    var customerTypeName: String? = "",
    var saleAmount: String? = "",
    var saleNum: String? = "",
    var customerId: String? = null,
    var employeeId: String? = null,
    var employeeIdList: String? = null,
    var labels: MutableList<String> = mutableListOf(),
    ) : Parcelable {

    /**
     * Reading is by position, so this order is the format: name, customerTypeName, saleAmount,
     * saleNum, customerId, employeeId, employeeIdList, labels.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(customerTypeName)
        parcel.writeString(saleAmount)
        parcel.writeString(saleNum)
        parcel.writeString(customerId)
        parcel.writeString(employeeId)
        parcel.writeString(employeeIdList)
        // labels comes last because createFromParcel reads it after the seven strings, using
        // createStringArrayList.
        parcel.writeStringList(labels)
    }

    /**
     * Returns 0 because none of the fields holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SaleItem> {
        /**
         * The reads fill the constructor parameters positionally, in the order writeToParcel wrote
         * them.
         */
        override fun createFromParcel(parcel: Parcel): SaleItem {
            return SaleItem(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList() as MutableList<String>
            )
        }

        override fun newArray(size: Int): Array<SaleItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SaleItem> = Creator()
    }

}
