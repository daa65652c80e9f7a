/*
 * Holds the parameters for the delivery goods list: an optional SearchParams and two strings. It
 * writes them to a Parcel in order, with a presence marker before the nested object, and reads
 * them back in the same order.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 发货列表参数
 * @param pageTypes String 页面类型
 */
data class DeliverGoodsListForm(
    var searchParams: SearchParams? = null,
    var pageTypes: String?= null,
    var urlParamsType: String?= null

) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Marker 0 means no SearchParams follows; 1 means its fields are written inline right
        // after the marker, not as a separate Parcelable entry.
        if (searchParams == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            searchParams?.writeToParcel(parcel, flags)
        }
        parcel.writeString(pageTypes)
        parcel.writeString(urlParamsType)
    }

    companion object CREATOR : Parcelable.Creator<DeliverGoodsListForm> {
        override fun createFromParcel(parcel: Parcel): DeliverGoodsListForm {
            // This depends on SearchParams.CREATOR reading exactly what its writeToParcel wrote;
            // otherwise the two strings would be read from the wrong place.
            return DeliverGoodsListForm(
                if (parcel.readInt() == 0) null else SearchParams.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<DeliverGoodsListForm?> {
            return arrayOfNulls(size)
        }
    }
}
