/*
 * Carries today's and total counts as nullable strings and moves them through an Android Parcel:
 * writeToParcel writes them, and CREATOR rebuilds them with the Parcel constructor.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class ProductNumBean (
    var todayNum:String?=null,
    var totalNum:String?=null
) : Parcelable {
    /**
     * Must read todayNum before totalNum to match the write order, or the two values swap.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(todayNum)
        parcel.writeString(totalNum)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductNumBean> {
        override fun createFromParcel(parcel: Parcel): ProductNumBean {
            return ProductNumBean(parcel)
        }

        override fun newArray(size: Int): Array<ProductNumBean?> {
            return arrayOfNulls(size)
        }
    }

}
