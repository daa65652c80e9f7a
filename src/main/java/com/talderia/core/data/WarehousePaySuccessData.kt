/*
 * Holds an amount plus three order and supplier strings, parcels them as four nullable strings in
 * declaration order, and builds a styled confirmation message. getSpannedDescStr picks its label
 * by the sign of amount. getAmountStr supplies the figure, or a mask when
 * MpsUtils.hasCostPricePower() is false.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import android.text.Spanned
import com.talderia.core.utils.HtmlUtils
import com.talderia.core.utils.MpsUtils

data class WarehousePaySuccessData(
    var amount: String? = null,
    var purchaseId: String? = null,
    var purchaseNo: String? = null,
    var supplierName: String? = null
) : Parcelable {

    /**
     * Reads the strings in the same order that writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(purchaseId)
        parcel.writeString(purchaseNo)
        parcel.writeString(supplierName)
    }

    override fun describeContents(): Int =
        0

    /**
     * A negative amount goes through MpsUtils.abs, so the shown figure carries no sign. The label
     * chosen in getSpannedDescStr already tells the two cases apart.
     */
    private fun getAmountStr(): String = if (MpsUtils.hasCostPricePower()) {
        //1有金额权限
        if (MpsUtils.toDouble(amount) >= 0) {
            MpsUtils.changeValue(amount)
        } else {
            MpsUtils.abs(amount)
        }
    } else {
        //2无金额权限
        "***"
    }

    fun getSpannedDescStr(): Spanned = if (MpsUtils.toDouble(amount) >= 0) {
        //1累计结余
        Html.fromHtml(
            "当前订单已成功提交<br>供应商累计结余：" + HtmlUtils.formatPrimary(
                "¥" + getAmountStr()
            )
        )
    } else {
        //2已开单未付
        Html.fromHtml(
            "当前订单已成功提交<br>供应商累计未付：" + HtmlUtils.formatPrimary(
                "¥" + getAmountStr()
            )
        )
    }

    /**
     * Android needs this CREATOR to rebuild instances from a Parcel. newArray only sizes an array
     * of nulls.
     */
    companion object CREATOR : Parcelable.Creator<WarehousePaySuccessData> {
        override fun createFromParcel(parcel: Parcel): WarehousePaySuccessData {
            return WarehousePaySuccessData(parcel)
        }

        override fun newArray(size: Int): Array<WarehousePaySuccessData?> {
            return arrayOfNulls(size)
        }
    }

}
