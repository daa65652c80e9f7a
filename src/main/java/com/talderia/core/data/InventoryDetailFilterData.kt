/*
 * Holds the inventory detail filter in mutable fields that can be reset in place and sent through
 * a Parcel. writeToParcel writes the seven strings and then the nullable asc value in a fixed
 * order. CREATOR.createFromParcel reads them back in that same order, so a field added or moved
 * must change on both sides.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class InventoryDetailFilterData(
    var startTime: String = "",
    var endTime: String = "",
    var searchWord: String = "",
    var id: String = "",
    var profitLoss: String = "",
    var sortColumn: String = "",
    var profitAndLossStatus: String = "0",
    var asc: Boolean? = null
) : Parcelable {

    /**
     * Resets every field to its constructor default, so profitAndLossStatus goes back to "0"
     * rather than empty, and asc goes back to null.
     */
    fun clean(){
        startTime = ""
        endTime = ""
        searchWord = ""
        id = ""
        profitLoss = ""
        sortColumn = ""
        profitAndLossStatus = "0"
        asc = null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(startTime)
        parcel.writeString(endTime)
        parcel.writeString(searchWord)
        parcel.writeString(id)
        parcel.writeString(profitLoss)
        parcel.writeString(sortColumn)
        parcel.writeString(profitAndLossStatus)
        // A null flag (0) or a present flag (1) followed by the value
        parcel.writeInt(asc?.let{
            // This inner write runs while the outer argument is evaluated, before the outer write.
            // So true gives 1 then 1, false gives 1 then 0, and null gives a single 0.
            parcel.writeInt(1)
            if(it){
                1
            }else {
                0
            }
        }?:0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InventoryDetailFilterData> {
        override fun createFromParcel(parcel: Parcel): InventoryDetailFilterData {
            // The !! reads hold because writeToParcel writes only these non-null string fields.
            return InventoryDetailFilterData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<InventoryDetailFilterData?> {
            return arrayOfNulls(size)
        }
    }

}
