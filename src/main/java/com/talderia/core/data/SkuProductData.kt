/*
 * Carries a goods description and its per-color stock list through Android Parcels. writeToParcel
 * hands each nested object to its own writeToParcel, and the Parcel constructor rebuilds them
 * through the nested CREATORs in the same order. Both nested classes must therefore keep their own
 * write and read orders paired as well.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * SKU商品数据
 */
data class SkuProductData(
        /** 基本信息 */
        var goodsInfo: SkuProductDesc? = null,
        /** 库存信息 */
        var skuStockList: List<SkuProductStock>? = null) : Parcelable {
    // Each nullable value is preceded by a 0/1 presence flag; the list also carries its size
    constructor(source: Parcel) : this(
            if (source.readInt() == 0) null else SkuProductDesc.CREATOR.createFromParcel(source),
            if (source.readInt() == 0) null else List(source.readInt()) { SkuProductStock.CREATOR.createFromParcel(source) })

    override fun describeContents() = 0

    /**
     * A list of three stocks is written as 1, 3, then three stock records. An empty list writes 1,
     * 0 and reads back as an empty list, not null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        val info = goodsInfo
        if (info == null) {
            writeInt(0)
        } else {
            writeInt(1)
            info.writeToParcel(this, flags)
        }
        val stockList = skuStockList
        if (stockList == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(stockList.size)
            stockList.forEach { it.writeToParcel(this, flags) }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SkuProductData> = object : Parcelable.Creator<SkuProductData> {
            override fun createFromParcel(source: Parcel): SkuProductData = SkuProductData(source)
            override fun newArray(size: Int): Array<SkuProductData?> = arrayOfNulls(size)
        }
    }
}
