/*
 * Combines an order bean, a shop bean and a short URL into one Parcelable value. Each nested bean
 * is written after a 0/1 presence flag by calling its own writeToParcel. It is read back through
 * that bean's CREATOR, so the nested types' read and write orders must match as well.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class OrderPrint(
    var orderVo: SimpleOrderBean? = null,
    var storeVo: ShopBean? = null,
    var shortUrl : String? = null
) : Parcelable {
    /**
     * A 0 flag skips the nested read entirely, leaving the Parcel position on the next field.
     */
    constructor(source: Parcel) : this(
        source.readInt().let { if (it == 0) null else SimpleOrderBean.CREATOR.createFromParcel(source) },
        source.readInt().let { if (it == 0) null else ShopBean.CREATOR.createFromParcel(source) },
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        if (orderVo == null) writeInt(0)
        else {
            writeInt(1)
            orderVo!!.writeToParcel(this, flags)
        }
        if (storeVo == null) writeInt(0)
        else {
            writeInt(1)
            storeVo!!.writeToParcel(this, flags)
        }
        writeString(shortUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderPrint> = object : Parcelable.Creator<OrderPrint> {
            override fun createFromParcel(source: Parcel): OrderPrint = OrderPrint(source)
            override fun newArray(size: Int): Array<OrderPrint?> = arrayOfNulls(size)
        }
    }
}
