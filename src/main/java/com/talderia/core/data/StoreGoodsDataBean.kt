/*
 * Holds summed goods totals as nullable strings, filled by Gson and passed on as a Parcelable.
 * Gson accepts channelSaleNum and channelStockNum as alternate keys for the sale and stock totals;
 * when a payload carries both keys, the one read last wins.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * 用于统计出来的商品总信息
 */
data class StoreGoodsDataBean(
    var totalCostAmount: String? = null, // 总成本额
    var totalCostValue: String? = null, // 零售总值
    @SerializedName(
        value = "totalSaleNum", alternate = ["channelSaleNum"]
    )
    var totalSaleNum: String? = null, // 总销售数量
    @SerializedName(
        value = "totalStockNum", alternate = ["channelStockNum"]
    )
    var totalStockNum: String? = null // 总库存数量
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0

    /**
     * Fields are written in the same order that the Parcel constructor reads them. writeString
     * carries null itself, so no presence flags are needed.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(totalCostAmount)
        writeString(totalCostValue)
        writeString(totalSaleNum)
        writeString(totalStockNum)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StoreGoodsDataBean> =
            object : Parcelable.Creator<StoreGoodsDataBean> {
                override fun createFromParcel(source: Parcel): StoreGoodsDataBean =
                    StoreGoodsDataBean(source)

                override fun newArray(size: Int): Array<StoreGoodsDataBean?> = arrayOfNulls(size)
            }
    }
}
