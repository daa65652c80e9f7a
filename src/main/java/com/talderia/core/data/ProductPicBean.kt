/*
 * Describes one product picture or video entry and makes it Parcelable so it can be passed between
 * Android components. writeToParcel writes the fields in declaration order, and the Parcel
 * constructor reads them back in exactly that order, so adding or moving a field on one side
 * without the other shifts every later read.
 */
package com.talderia.core.data

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

data class ProductPicBean(
    var fileCode: String? = null,
    var id: String? = null,
    var isMain: Boolean? = null,
    var picUrl: String? = null,
    var bitmap: Bitmap? = null,
    var name: String? = null,
    var code: String? = null,
    var showType: Int? = null,
    var sort:Int? = null,
    var videoCoverUrl:String? = null

) : Parcelable {
    // Nullable values are stored as a presence flag followed by the value
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        parcel.readParcelable(ProductPicBean::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString()

    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fileCode)
        parcel.writeString(id)
        // isMain is copied to a local so the null check smart-casts it. The ints written are 0
        // alone for null, 1 then 1 for true, and 1 then 0 for false.
        val main = isMain
        if (main == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (main) 1 else 0)
        }
        parcel.writeString(picUrl)
        // The Bitmap is written as a nested Parcelable, and the constructor reads it back using
        // this class's class loader.
        parcel.writeParcelable(bitmap, flags)
        parcel.writeString(name)
        parcel.writeString(code)
        val type = showType
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(type)
        }
        val order = sort
        if (order == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(order)
        }
        parcel.writeString(videoCoverUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductPicBean> {
        override fun createFromParcel(parcel: Parcel): ProductPicBean {
            return ProductPicBean(parcel)
        }

        override fun newArray(size: Int): Array<ProductPicBean?> {
            return arrayOfNulls(size)
        }
    }
}
