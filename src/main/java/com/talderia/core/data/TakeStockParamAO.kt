/*
 * Carries five optional lists of string ids (brands, categories, seasons, suppliers, years)
 * through an Android Parcel. writeToParcel writes them in a fixed order and CREATOR reads them
 * back in that same order.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class TakeStockParamAO(
        var brandIds: ArrayList<String>? = null,
        var categoryIds: ArrayList<String>? = null,
        var seasonIds: ArrayList<String>? = null,
        var supplierIds: ArrayList<String>? = null,
        var yearIds: ArrayList<String>? = null
) : Parcelable {

    /**
     * Field order here must match the argument order in createFromParcel, since a Parcel holds no
     * field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(brandIds)
        parcel.writeStringList(categoryIds)
        parcel.writeStringList(seasonIds)
        parcel.writeStringList(supplierIds)
        parcel.writeStringList(yearIds)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TakeStockParamAO> {
        override fun createFromParcel(parcel: Parcel): TakeStockParamAO {
            // Arguments are positional, so each read lands in the constructor parameter at the
            // same position as its write.
            return TakeStockParamAO(
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList())
        }

        override fun newArray(size: Int): Array<TakeStockParamAO?> {
            return arrayOfNulls(size)
        }
    }
}
