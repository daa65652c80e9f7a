/*
 * Wraps an optional list of HxOrderBean and writes it to an Android Parcel as a presence flag, a
 * count and then each element in turn. CREATOR reads these back in the same order.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class HxBeanList(
    var selectData: List<HxOrderBean>? = null
): Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null list writes only the 0 flag, while an empty list writes 1 and then a count of 0,
        // so the two stay distinct after a round trip.
        if (selectData == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(selectData!!.size)
            for (hxOrderBean in selectData!!) {
                hxOrderBean.writeToParcel(dest, flags)
            }
        }
    }

    companion object{
        @JvmField
        val CREATOR = object : Parcelable.Creator<HxBeanList>{
            override fun createFromParcel(parcel: Parcel): HxBeanList {
                val selectData = if (parcel.readInt() == 0) null else {
                    val n = parcel.readInt()
                    ArrayList<HxOrderBean>(n).apply {
                        for (i in 0 until n) {
                            add(HxOrderBean.CREATOR.createFromParcel(parcel))
                        }
                    }
                }
                return HxBeanList(selectData)
            }

            override fun newArray(size: Int): Array<HxBeanList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
