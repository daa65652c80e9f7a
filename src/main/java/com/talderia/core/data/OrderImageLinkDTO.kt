/*
 * Lets an order image or link record be written into and restored from an Android Parcel. Each
 * nullable Int field is written as a presence flag (0 or 1), followed by the value only when the
 * flag is 1. Strings go straight through writeString, which carries null itself. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class OrderImageLinkDTO(
    var orderType: Int? = null,
    var showType: Int? = null,
    var sourceId: String? = null,
    var tenantId: String? = null,
    var url: String? = null,
    var videoCoverUrl: String? = null
) : Parcelable {
    /**
     * A 0 flag means null and no value int follows, so the next read already belongs to the next
     * field.
     */
    constructor(source: Parcel) : this(
        source.readInt().let { if (it == 0) null else source.readInt() },
        source.readInt().let { if (it == 0) null else source.readInt() },
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        if (orderType == null) writeInt(0)
        else {
            writeInt(1)
            writeInt(orderType!!)
        }

        if (showType == null) writeInt(0)
        else {
            writeInt(1)
            writeInt(showType!!)
        }

        writeString(sourceId)
        writeString(tenantId)
        writeString(url)
        writeString(videoCoverUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderImageLinkDTO> = object : Parcelable.Creator<OrderImageLinkDTO> {
            override fun createFromParcel(source: Parcel): OrderImageLinkDTO = OrderImageLinkDTO(source)
            override fun newArray(size: Int): Array<OrderImageLinkDTO?> = arrayOfNulls(size)
        }
    }
}
