/*
 * Parcels a category's nullable id and name as two strings, read back in the same order; as a data
 * class it compares by both fields.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class SelectedSaleCategoryBean(val id: String? = null, val name: String? = null) :
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Keep this order in step with createFromParcel, which reads id first, then name.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<SelectedSaleCategoryBean> {
        override fun createFromParcel(parcel: Parcel): SelectedSaleCategoryBean {
            return SelectedSaleCategoryBean(
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<SelectedSaleCategoryBean?> {
            return arrayOfNulls(size)
        }
    }
}
