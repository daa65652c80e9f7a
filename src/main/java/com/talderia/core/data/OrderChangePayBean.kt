/*
 * Holds an id, an optional list of charge items and a key. Gson can fill it, taking the list from
 * either of two JSON names. writeToParcel flattens it into an Android Parcel in a fixed order, and
 * CREATOR reads it back in that same order. Each item is written and read by OrderChargeItem
 * itself, so both classes' orders must stay in step.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class OrderChangePayBean(
    var id: String? = null,
    @SerializedName(alternate = ["purchaseChargeDetailVOS"], value = "orderChargeDetailList")
    var orderChargeDetailList: ArrayList<OrderChargeItem>? = null,
    var uniqueKey: String? = null
):Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // Presence flag, then size and each item
        val list = orderChargeDetailList
        if (list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The count tells the reader how many items to read back, since items carry no
            // separators.
            parcel.writeInt(list.size)
            for (item in list) {
                // Each item writes its fields inline into the same parcel, so the next item begins
                // right after the previous one ends.
                item.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(uniqueKey)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderChangePayBean> {
        /**
         * Reads in the exact order written: id, flag, size, items, key; any mismatch shifts every
         * later read.
         */
        override fun createFromParcel(parcel: Parcel): OrderChangePayBean {
            val id = parcel.readString()
            val list: ArrayList<OrderChargeItem>?
            if (parcel.readInt() == 0) {
                list = null
            } else {
                val size = parcel.readInt()
                list = ArrayList(size)
                for (i in 0 until size) {
                    list.add(OrderChargeItem.CREATOR.createFromParcel(parcel))
                }
            }
            val uniqueKey = parcel.readString()
            return OrderChangePayBean(id, list, uniqueKey)
        }

        override fun newArray(size: Int): Array<OrderChangePayBean?> {
            return arrayOfNulls(size)
        }
    }

}
