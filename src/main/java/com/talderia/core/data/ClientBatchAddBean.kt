/*
 * Passes a batch of client phone entries through a Parcel. The list is written as a null flag,
 * then a count, then each ClientPhoneInfo in its own format, and the list is rebuilt from that
 * same layout.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 本地客户对象
 */
data class ClientBatchAddBean (
    /**
     * 客户列表
     */
    var customerInfoList:MutableList<ClientPhoneInfo>? = null
): Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClientBatchAddBean> = object : Parcelable.Creator<ClientBatchAddBean> {
            // A zero flag gives a null list. Otherwise the next int is the count: flag 1 and count
            // 2 read two entries in order into a new ArrayList.
            override fun createFromParcel(source: Parcel): ClientBatchAddBean = ClientBatchAddBean(
                if (source.readInt() == 0) null else ArrayList<ClientPhoneInfo>().apply {
                    (0 until source.readInt()).forEach { _ ->
                        add(ClientPhoneInfo.CREATOR.createFromParcel(source))
                    }
                }
            )

            override fun newArray(size: Int): Array<ClientBatchAddBean?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int): Unit = with(dest) {
        customerInfoList.run {
            if (this == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(size)
                forEach { it.writeToParcel(dest, flags) }
            }
        }
    }
}
