/*
 * Holds one expense order record that Gson fills from JSON and that Android components pass to
 * each other as a Parcelable. writeToParcel writes every field in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order. Any field that is added, removed or
 * moved must therefore change in both places at once. The nullable Ints and the charge list each
 * get a 0/1 presence flag, while strings are written directly because writeString accepts null.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ExpenseBean(
    var id: String? = null,
    var type: Int? = null,
    var amount: String? = null,
    var employeeId: String? = null,
    var employeeName: String? = null,
    var gmtCreate: String? = null,
    @SerializedName(value = "orderChargeDetailList", alternate = ["purchaseChargeDetailVOS"])
    var orderChargeDetailList: java.util.ArrayList<OrderChargeItem>? = null,
    var orderNo: String? = null,
    var orderStatus: Int? = null,
    var paymentTypeId: String? = null,
    var paymentTypeName: String? = null,
    var remark: String? = null,
    var storeId: String? = null,
    var storeName: String? = null,
    var uniqueKey: String? = null,
    var amountStr: String? = null
) : Parcelable {
    override fun describeContents(): Int {

        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        // Flag 0 means null, and 1 is followed by the value: type 3 is written as 1, 3, and null
        // is written as a single 0.
        if (this.type == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.type!!.toInt())
        }
        dest.writeString(this.amount)
        dest.writeString(this.employeeId)
        dest.writeString(this.employeeName)
        dest.writeString(this.gmtCreate)
        // The list is written as a flag, then a count, then each item in order; an empty list
        // gives 1, 0 and reads back as an empty list, not null.
        if (this.orderChargeDetailList == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.orderChargeDetailList!!.size)
            // Items are written inline, so OrderChargeItem.CREATOR must read exactly what this
            // writes, or every later field shifts.
            this.orderChargeDetailList!!.forEach { it.writeToParcel(dest, flags) }
        }
        dest.writeString(this.orderNo)
        if (this.orderStatus == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1)
            dest.writeInt(this.orderStatus!!.toInt())
        }
        dest.writeString(this.paymentTypeId)
        dest.writeString(this.paymentTypeName)
        dest.writeString(this.remark)
        dest.writeString(this.storeId)
        dest.writeString(this.storeName)
        dest.writeString(this.uniqueKey)
        dest.writeString(this.amountStr)
    }

    companion object CREATOR : Parcelable.Creator<ExpenseBean> {
        override fun createFromParcel(dest: Parcel): ExpenseBean {
            val id = dest.readString()
            // The flag is read first, and the value Int is read only when the flag is non-zero,
            // which mirrors the write side.
            val type = if (dest.readInt() == 0) null else dest.readInt()
            val amount = dest.readString()
            val employeeId = dest.readString()
            val employeeName = dest.readString()
            val gmtCreate = dest.readString()
            var orderChargeDetailList: ArrayList<OrderChargeItem>? = null

            if (dest.readInt() != 0) {
                val size = dest.readInt()
                // The list is pre-sized to the stored count, and exactly that many items are read
                // before orderNo.
                orderChargeDetailList = ArrayList(size)
                for (i in 0 until size) {
                    orderChargeDetailList.add(OrderChargeItem.CREATOR.createFromParcel(dest))
                }
            }

            val orderNo = dest.readString()
            val orderStatus =
                if (dest.readInt() == 0) null else dest.readInt()
            val paymentTypeId = dest.readString()
            val paymentTypeName = dest.readString()
            val remark = dest.readString()
            val storeId = dest.readString()
            val storeName = dest.readString()
            val uniqueKey = dest.readString()
            val amountStr = dest.readString()
            // Arguments go in by position, so they must stay in constructor order.
            return ExpenseBean(
                id,
                type,
                amount,
                employeeId,
                employeeName,
                gmtCreate,
                orderChargeDetailList,
                orderNo,
                orderStatus,
                paymentTypeId,
                paymentTypeName,
                remark,
                storeId,
                storeName,
                uniqueKey,
                amountStr
            )
        }

        /**
         * Returns an array of the requested size with every slot null, as Parcelable.Creator
         * requires.
         */
        override fun newArray(size: Int): Array<ExpenseBean?> {
            return arrayOfNulls(size)
        }
    }
}
