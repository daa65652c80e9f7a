/*
 * Holds order list totals as nullable strings plus an optional Int count, and moves them through
 * an Android Parcel. writeToParcel emits the eleven strings in declaration order, then a 0/1
 * presence flag and the count. The Parcel constructor reads them back in that same order, so
 * adding or reordering a field means changing both together. The companion object itself is the
 * Parcelable creator, exposed under the name CREATOR.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class OrderListValueBean(
    val goodsNum: String? = null,
    val saleNum: String? = null,
    val purchaseNum: String? = null,
    val refundNum: String? = null,
    var receivableAmount: String? = null,
    var paidAmount: String? = null,
    val total: String? = null,
    val unclearAmount: String? = null,
    val minUnitSaleNum: String? = null,
    val minUnitPurchaseNum: String? = null,
    val minUnitRefundNum: String? = null,
    var totalCount: Int? = null
) : Parcelable {
    /**
     * Example: a totalCount of 5 is stored as the ints 1 and 5 and restored as 5, while null is
     * stored as a single 0 and restored as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().let { if (it == 0) null else parcel.readInt() }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(goodsNum)
        parcel.writeString(saleNum)
        parcel.writeString(purchaseNum)
        parcel.writeString(refundNum)
        parcel.writeString(receivableAmount)
        parcel.writeString(paidAmount)
        parcel.writeString(total)
        parcel.writeString(unclearAmount)
        parcel.writeString(minUnitSaleNum)
        parcel.writeString(minUnitPurchaseNum)
        parcel.writeString(minUnitRefundNum)
        // Copied into a local because totalCount is a var, and Kotlin only smart-casts the stable
        // local to a non-null Int.
        val count = totalCount
        if (count == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(count)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderListValueBean> {
        override fun createFromParcel(parcel: Parcel): OrderListValueBean {
            return OrderListValueBean(parcel)
        }

        override fun newArray(size: Int): Array<OrderListValueBean?> {
            return arrayOfNulls(size)
        }
    }
}
