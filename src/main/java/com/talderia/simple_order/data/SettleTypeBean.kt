/*
 * Holds a settlement type's name, id and isDefalut value and converts them to and from a Parcel.
 * The layout is two strings followed by a flag-prefixed Int, and Creator reads it back in the same
 * order.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable

data class SettleTypeBean(
    var name: String? = "",
    var id: String? = "",
    var isDefalut: Int? = 0//是否默认结算方式
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id)
        // 非空时先写入标记 1，再写入值；为空时只写入 0
        if (isDefalut == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(isDefalut!!)
        }
    }

    class Creator : Parcelable.Creator<SettleTypeBean> {
        override fun createFromParcel(parcel: Parcel): SettleTypeBean {
            val name = parcel.readString()
            val id = parcel.readString()
            var isDefalut: Int? = null
            // When the flag is 0, return@run exits only this block, so the value read is skipped
            // and isDefalut stays null. A written 1 followed by 5 yields isDefalut = 5.
            kotlin.run {
                if (parcel.readInt() == 0)
                    return@run
                isDefalut = parcel.readInt()
            }
            return SettleTypeBean(
                name, id, isDefalut
            )
        }

        override fun newArray(size: Int): Array<SettleTypeBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SettleTypeBean> = Creator()
    }

}
