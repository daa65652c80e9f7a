/*
 * Holds one hx order record that Gson can fill from either of two JSON key sets. It builds sales
 * or purchase request maps from the record and passes it between Android components as a Parcel.
 * The parcel constructor has to read fields in exactly the order writeToParcel writes them.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.talderia.core.utils.MpsUtils

/**
 * Each alternate lets Gson read the field from another JSON key. If several such keys occur in one
 * object, the last one read wins. Serialization writes the value name.
 */
data class HxOrderBean(
    @SerializedName(
        value = "id",
        alternate = ["customerHeXiaoId"]
    )
    var id: String? = null,
    @SerializedName("balancePrice")
    var balancePrice: String? = null,
    @SerializedName(
        value = "orderId",
        alternate = ["purchaseId"]
    )
    var orderId: String? = null,
    @SerializedName("orderStatus")
    var orderStatus: String? = null,
    @SerializedName(
        value = "orderType",
        alternate = ["purchaseType"]
    )
    var orderType: Int? = null,
    @SerializedName(
        value = "orderCreateTime",
        alternate = ["purchaseOrderGmtCreate"]
    )
    var orderCreateTime: String? = null,
    @SerializedName(
        value = "hxOrderId",
        alternate = ["hxPurchaseId"]
    )
    var hxOrderId: String? = null,
    @SerializedName(
        value = "orderUnclearedNo",
        alternate = [
            "purchaseNo",
            "hxPurchaseNo",
            "hxOrderNo"
        ]
    )
    var hxOrderNo: String? = null,
    @SerializedName("isChecked")
    var isChecked: Boolean? = null,
    @SerializedName("sourceType")
    var sourceType: Int? = null,
) : Parcelable {
    /**
     * A null, empty or negative balance gives 欠款, and anything else gives 结余. For example, "-12.5"
     * gives 欠款 and "0" gives 结余.
     */
    fun getBalanceType(): String {
        if (balancePrice.isNullOrEmpty() || MpsUtils.toDouble(balancePrice) < 0) {
            return "欠款"
        }
        return "结余"
    }

    /**
     * Only sourceType 2 matches on id. Any other value, null included, matches on orderId.
     */
    fun hxMatchKey(): String? {
        return if (sourceType == 2) id else orderId
    }

    /**
     * The hxOrderId key carries id, not the hxOrderId field. orderId, orderCreateTime, isChecked
     * and sourceType are not sent. Each call builds a new mutable map.
     */
    fun toSalesHxOrderRequestData(): MutableMap<String, Any?> {
        return hashMapOf<String, Any?>(
            "balancePrice" to balancePrice,
            "hxOrderId" to id,
            "hxOrderNo" to hxOrderNo,
            "orderStatus" to orderStatus,
            "orderType" to orderType
        )
    }

    /**
     * orderType goes out under purchaseType, which is also the alternate name it is read from.
     */
    fun toPurchaseHxOrderRequestData(): MutableMap<String, Any?> {
        return hashMapOf<String, Any?>(
            "balancePrice" to balancePrice,
            "id" to id,
            "orderStatus" to orderStatus,
            "purchaseType" to orderType
        )
    }

    /**
     * Arguments run left to right, so each nullable field reads its flag first and reads a value
     * only when the flag is non-zero.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt(),
    )

    /**
     * A nullable Int or Boolean is written as flag 1 plus its value, or as flag 0 alone. For
     * example, orderType 3 writes 1 then 3, while null writes only 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(balancePrice)
        parcel.writeString(orderId)
        parcel.writeString(orderStatus)
        parcel.writeInt(if (orderType == null) 0 else 1)
        if (orderType != null) {
            parcel.writeInt(orderType!!)
        }
        parcel.writeString(orderCreateTime)
        parcel.writeString(hxOrderId)
        parcel.writeString(hxOrderNo)
        parcel.writeInt(if (isChecked == null) 0 else 1)
        if (isChecked != null) {
            parcel.writeInt(if (isChecked!!) 1 else 0)
        }
        parcel.writeInt(if (sourceType == null) 0 else 1)
        if (sourceType != null) {
            parcel.writeInt(sourceType!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HxOrderBean> = object : Parcelable.Creator<HxOrderBean> {
            override fun createFromParcel(source: Parcel?): HxOrderBean = HxOrderBean(source!!)
            override fun newArray(size: Int): Array<HxOrderBean?> = arrayOfNulls(size)
        }
    }
}
