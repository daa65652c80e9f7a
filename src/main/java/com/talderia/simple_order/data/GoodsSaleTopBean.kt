/*
 * Holds one product's sales figures as nullable strings and makes them Parcelable. writeToParcel
 * writes the six fields in constructor order, and Creator reads them back in that same order.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable

class GoodsSaleTopBean(
    var manufacturerCode: String? = null,
    var goodsName: String? = null,
    var refundNum: String? = null,
    var saleNum: String? = null,
    var totalSaleBalance: String? = null,//销售总额
    var actualSaleNum: String? = null,//实际份数
):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(manufacturerCode)
        parcel.writeString(goodsName)
        parcel.writeString(refundNum)
        parcel.writeString(saleNum)
        parcel.writeString(totalSaleBalance)
        parcel.writeString(actualSaleNum)
    }

    class Creator : Parcelable.Creator<GoodsSaleTopBean> {
        /**
         * The reads must follow writeToParcel's order, because swapping two reads would silently
         * swap those fields.
         */
        override fun createFromParcel(parcel: Parcel): GoodsSaleTopBean {
            return GoodsSaleTopBean(parcel.readString(),parcel.readString(),parcel.readString(),parcel.readString(),parcel.readString(),parcel.readString())
        }
        override fun newArray(size: Int): Array<GoodsSaleTopBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<GoodsSaleTopBean> = Creator()
    }
}
