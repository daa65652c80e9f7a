/*
 * Carries a price-adjustment object between Android components by flattening its ten nullable
 * fields into a Parcel and rebuilding them. writeToParcel writes each field in declaration order,
 * and CREATOR.createFromParcel reads them back in the same order, so the two sequences must stay
 * matched field by field.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * @description 调价对象
 */
data class ChangePriceData(var bigDecimalType: Int? = null,
                           var price: String? = null,
                           var pricePercentage: String? = null,// 调价 ,等率调价，价格百分比
                           var type: Int? = null,
                           var priceTypeIds: ArrayList<String>? = null,//调价类型ID列表
                           var priceTypeId: String? = null,//调价类型ID
                           var priceTwo: String? = null,
                           var singleDigitsNumber: Int? = null,
                           var tenDigitsNumber: Int? = null,
                           var typeTwo: Int? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChangePriceData> = object : Parcelable.Creator<ChangePriceData> {
            // Constructor arguments are evaluated in parameter order, which mirrors the write
            // order. For each Int, the first readInt takes the presence flag, and only a nonzero
            // flag reads the next int: flag 1 then 25 gives 25, while flag 0 gives null and reads
            // nothing more.
            override fun createFromParcel(source: Parcel): ChangePriceData = ChangePriceData(
                if (source.readInt() == 0) null else source.readInt(),
                source.readString(),
                source.readString(),
                if (source.readInt() == 0) null else source.readInt(),
                source.createStringArrayList(),
                source.readString(),
                source.readString(),
                if (source.readInt() == 0) null else source.readInt(),
                if (source.readInt() == 0) null else source.readInt(),
                if (source.readInt() == 0) null else source.readInt()
            )

            override fun newArray(size: Int): Array<ChangePriceData?> = arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because the parcel holds only ints, strings and a string list, with no file
     * descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int): Unit = with(dest) {
        // A null Int takes one slot (0), and a present Int takes two (1, then the value); the
        // reader relies on this exact layout.
        bigDecimalType.run {
            if (this == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(this)
            }
        }
        // Strings need no flag because Parcel.readString returns null for a null that was written.
        writeString(price)
        writeString(pricePercentage)
        type.run {
            if (this == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(this)
            }
        }
        // Paired with createStringArrayList on the read side, which returns null when a null list
        // was written.
        writeStringList(priceTypeIds)
        writeString(priceTypeId)
        writeString(priceTwo)
        singleDigitsNumber.run {
            if (this == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(this)
            }
        }
        tenDigitsNumber.run {
            if (this == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(this)
            }
        }
        // This field is written last and read last, so a new field must be appended at the same
        // position in both methods.
        typeTwo.run {
            if (this == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(this)
            }
        }
    }
}
