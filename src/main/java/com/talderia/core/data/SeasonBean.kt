/*
 * Makes a season item with id, name, type code, sort order and selection flag parcelable, writing
 * fields in a fixed order that CREATOR reads back in that same order.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

class SeasonBean(
    val id: String? = null, val name: String? = null,
    var type: Int = 1,
    var sort: Int? = 0,
    var isSelect: Boolean = false
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeInt(type)
        // A leading 0/1 flag records whether sort is present, so null survives the round trip;
        // sort = 5 writes 1 then 5.
        if (sort == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(sort!!)
        }
        // Booleans travel as ints, and reading treats any nonzero value as true.
        out.writeInt(if (isSelect) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<SeasonBean> {
        override fun createFromParcel(parcel: Parcel): SeasonBean {
            // Kotlin evaluates these arguments left to right, so the reads follow the write order
            // exactly; the sort flag decides whether a second int is read.
            return SeasonBean(
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SeasonBean?> {
            return arrayOfNulls(size)
        }
    }
}
