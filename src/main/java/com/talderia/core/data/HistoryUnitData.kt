/*
 * Holds a record with id, sort order, tenant id and unit group name, and converts it to and from
 * an Android Parcel. writeToParcel and CREATOR.createFromParcel must use the same field order: id,
 * a presence flag and then sort, tenantId, then unitGroupName.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class HistoryUnitData(
    var id: String? = null,
    var sort: Int? = null,
    var tenantId: String? = null,
    var unitGroupName: String? = null
): Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        // An int cannot be null in a Parcel, so a 0 flag marks a missing sort and a 1 flag is
        // followed by the value; for example, sort = 5 writes 1 and then 5.
        if (sort == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(sort!!)
        }
        dest.writeString(tenantId)
        dest.writeString(unitGroupName)
    }

    companion object{
        @JvmField
        val CREATOR = object : Parcelable.Creator<HistoryUnitData>{
            override fun createFromParcel(parcel: Parcel): HistoryUnitData {
                return HistoryUnitData(
                    parcel.readString(),
                    if(parcel.readInt()==0)null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<HistoryUnitData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
