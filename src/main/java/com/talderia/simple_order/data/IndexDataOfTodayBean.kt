/*
 * Holds nineteen nullable string figures and makes them Parcelable by hand. Every figure except
 * the update time is paired with a ratio field. writeToParcel writes the fields in declaration
 * order, and CREATOR reads them back by position in that same order. Adding, removing or
 * reordering a field means changing the constructor, the writes and the reads together.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable

data class IndexDataOfTodayBean(
    val billCustomerCount: String?,
    val billCustomerCountRatio: String?,
    val billFresherCount: String?,//新客下单
    val billFresherCountRatio: String?,
    val paidAmount: String?,//实收
    val paidAmountRatio: String?,
    val receiptCount: String?,
    val receiptCountRatio: String?,
    val saleAmount: String?,//销售额
    val saleAmountRatio: String?,
    val saleGoodsCount: String?,//销售量
    val saleGoodsCountRatio: String?,
    val updateTime: String?,//刷新时间

    val purchaseBalance: String?,//期末余额
    val purchaseBalanceRatio: String?,
    val purchasePaidAmount: String?,//采购付款
    val purchasePaidAmountRatio: String?,
    val purchaseNumber: String?,//采购数量
    val purchaseNumberRatio: String?,
) : Parcelable{

    /**
     * No field names go into the parcel, so the order of these writes is the wire format. Swapping
     * two lines would silently swap those two values on the reading side. A null field is written
     * as a null marker, so readString gives back null rather than a string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(billCustomerCount)
        parcel.writeString(billCustomerCountRatio)
        parcel.writeString(billFresherCount)
        parcel.writeString(billFresherCountRatio)
        parcel.writeString(paidAmount)
        parcel.writeString(paidAmountRatio)
        parcel.writeString(receiptCount)
        parcel.writeString(receiptCountRatio)
        parcel.writeString(saleAmount)
        parcel.writeString(saleAmountRatio)
        parcel.writeString(saleGoodsCount)
        parcel.writeString(saleGoodsCountRatio)
        parcel.writeString(updateTime)
        parcel.writeString(purchaseBalance)
        parcel.writeString(purchaseBalanceRatio)
        parcel.writeString(purchasePaidAmount)
        parcel.writeString(purchasePaidAmountRatio)
        parcel.writeString(purchaseNumber)
        parcel.writeString(purchaseNumberRatio)
    }

    /**
     * Returns 0 because no field holds a file descriptor, which is the only thing this bitmask
     * reports.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that Kotlin emits a static CREATOR field, which the
     * Android framework looks up when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<IndexDataOfTodayBean> {
        /**
         * Each readString consumes the next value, so argument position decides the target
         * parameter. For example, the ninth read fills saleAmount because saleAmount was the ninth
         * string written.
         */
        override fun createFromParcel(parcel: Parcel): IndexDataOfTodayBean {
            return IndexDataOfTodayBean(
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
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Used when the framework unparcels an array of these beans; every slot starts as null.
         */
        override fun newArray(size: Int): Array<IndexDataOfTodayBean?> {
            return arrayOfNulls(size)
        }
    }
}
