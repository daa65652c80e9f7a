/*
 * Holds a remark id and name and writes both as Parcel strings in that order. The Parcel
 * constructor reads them back in the same order, and nulls survive the round trip.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class OrderRemarkBean(
    var id: String? = null,
    var name: String? = null
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderRemarkBean> = object : Parcelable.Creator<OrderRemarkBean> {
            override fun createFromParcel(source: Parcel): OrderRemarkBean = OrderRemarkBean(source)
            override fun newArray(size: Int): Array<OrderRemarkBean?> = arrayOfNulls(size)
        }
    }
}
