/*
 * Carries one role's id, name, checked flag, status and statistics list, filled from JSON by Gson
 * and passed between Android components as a Parcel. writeToParcel and CREATOR.createFromParcel
 * share one hand-written field order. First come the two strings, then each nullable value as a
 * presence int followed by the value, then the list as presence, size and elements. Both sides
 * must be changed together, because a reader that drifts by one int misreads every later field.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

class RolePermissionBean(
    @SerializedName(value = "roleId", alternate = ["id"])
    var roleId: String? = null,

    @SerializedName(value = "roleName", alternate = ["name"])
    var roleName: String? = null,

    var isChecked: Boolean? = false,

    var roleStatus: Int? = 0,


    var statistics: ArrayList<RoleStatistics>? = null

) : Parcelable {

    companion object CREATOR : Parcelable.Creator<RolePermissionBean> {
        override fun createFromParcel(parcel: Parcel): RolePermissionBean {
            val roleId = parcel.readString()
            val roleName = parcel.readString()
            // A presence int of 0 gives null; otherwise the next int decides, so a written pair
            // 1,1 reads back as true.
            val isChecked = run {
                val some = parcel.readInt()
                if (some == 0) null else parcel.readInt() != 0
            }
            // The value int is only read when the presence int is non-zero, matching the two-int
            // write below.
            val roleStatus = if (parcel.readInt() == 0) null else parcel.readInt()
            // An empty list was written as 1,0 and comes back as an empty list, not null.
            val statistics = if (parcel.readInt() == 0) null else {
                val size = parcel.readInt()
                val list = ArrayList<RoleStatistics>(size)
                for (i in 0 until size) {
                    // Each element is read by the RoleStatistics creator starting where the
                    // previous element's writeToParcel stopped.
                    list.add(parcelableCreator<RoleStatistics>().createFromParcel(parcel))
                }
                list
            }
            return RolePermissionBean(roleId, roleName, isChecked, roleStatus, statistics)
        }

        override fun newArray(size: Int): Array<RolePermissionBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(roleId)
        parcel.writeString(roleName)
        if (isChecked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isChecked == true) 1 else 0)
        }
        if (roleStatus == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(roleStatus!!)
        }
        val statisticsList = statistics
        if (statisticsList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(statisticsList.size)
            statisticsList.forEach { it.writeToParcel(parcel, flags) }
        }

    }
}
