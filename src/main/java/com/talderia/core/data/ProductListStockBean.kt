/*
 * Holds three stock totals as nullable strings and lets Android pass them between components by
 * writing and reading them as Parcel strings in one fixed order.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class ProductListStockBean(
    /** 总库存数 */
    var totalStockNum: String? = "0",
    /** 总零售价值 */
    var stockValue: String? = "0",
    /** 总成本价值 */
    var stockCosts: String? = "0"
) : Parcelable {
    /**
     * Reads the three strings in the same order writeToParcel writes them; a null written value
     * comes back as null, not as the "0" default.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(totalStockNum)
        parcel.writeString(stockValue)
        parcel.writeString(stockCosts)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductListStockBean> {
        override fun createFromParcel(parcel: Parcel): ProductListStockBean {
            return ProductListStockBean(parcel)
        }

        override fun newArray(size: Int): Array<ProductListStockBean?> {
            return arrayOfNulls(size)
        }
    }
}
