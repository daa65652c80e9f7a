/*
 * Carries one bank branch record as ten nullable strings and makes it Parcelable: writeToParcel
 * writes the fields in declaration order, and CREATOR rebuilds an instance by reading them back in
 * that same order, so both sides must change together.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class BankInfo(
    var bankId: String? = null,
    var bankName: String? = null,
    var city: String? = null,
    var cityId: String? = null,
    var cnapsNo: String? = null,
    var id: String? = null,
    var province: String? = null,
    var provinceId: String? = null,
    var subbranch: String? = null,
    var searchKey: String? = null
) : Parcelable {
    /**
     * Field order here is the parcel format; a null field is written as a null string and reads
     * back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(bankId)
            writeString(bankName)
            writeString(city)
            writeString(cityId)
            writeString(cnapsNo)
            writeString(id)
            writeString(province)
            writeString(provinceId)
            writeString(subbranch)
            writeString(searchKey)
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BankInfo> {
        /**
         * Arguments are positional, so the nth readString fills the nth constructor parameter,
         * matching the nth write.
         */
        override fun createFromParcel(ics: Parcel) =
            BankInfo(ics.readString(),ics.readString(),ics.readString(),ics.readString(),ics.readString(),ics.readString(),ics.readString(),ics.readString(),ics.readString(),ics.readString())

        override fun newArray(size: Int): Array<BankInfo?> = arrayOfNulls(size)
    }
}
