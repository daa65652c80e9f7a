/*
 * Holds seven sales and outbound quantity values as strings and passes them through a Parcel.
 * writeToParcel and the private constructor handle the fields in the same fixed order, so any
 * reordering or new field must be made in both places.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

class DistributionListValueBean(
        val saleNum:String? = null,
        val positiveSaleNum:String? = null,
        val minUnitSaleNum:String? = null,
        val minUnitRefundNum:String? = null,
        val outboundNum:String? = null,
        val pickedNum:String? = null,
        val notOutboundNum:String? = null
) : Parcelable {
    private constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    ) {
    }

    /**
     * Each value is written as a nullable string, so null fields round-trip as null without
     * separate presence flags.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(saleNum)
        parcel.writeString(positiveSaleNum)
        parcel.writeString(minUnitSaleNum)
        parcel.writeString(minUnitRefundNum)
        parcel.writeString(outboundNum)
        parcel.writeString(pickedNum)
        parcel.writeString(notOutboundNum)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit a static CREATOR field, which Android reads
     * when unparceling this class.
     */
    companion object CREATOR : Parcelable.Creator<DistributionListValueBean> {
        override fun createFromParcel(parcel: Parcel): DistributionListValueBean {
            return DistributionListValueBean(parcel)
        }

        override fun newArray(size: Int): Array<DistributionListValueBean?> {
            return arrayOfNulls(size)
        }
    }
}
