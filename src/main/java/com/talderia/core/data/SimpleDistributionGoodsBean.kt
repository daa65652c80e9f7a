/*
 * Carries one goods line through an Android Parcel: identifiers, picture, names, quantities in
 * base and assist units, and an isFloat flag. writeToParcel writes the thirteen strings in
 * constructor order and then isFloat. CREATOR.createFromParcel reads them back in that same order,
 * so adding or reordering a field means changing both methods together.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class SimpleDistributionGoodsBean(
    var id: String? = null,
    var goodsId: String? = null,
    var skuId: String? = null,
    var skuCode: String? = null,
    var picUrl: String? = null,
    var goodsName: String? = null,
    var specName: String? = null,
    var unitName: String? = null,
    var num: String? = null,
    var baseNum: String? = null,
    var baseUnitName: String? = null,
    var assistUnitNum: String? = null,
    var assistUnitName: String? = null,
    var isFloat: Int? = null
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<SimpleDistributionGoodsBean> {
        override fun createFromParcel(parcel: Parcel): SimpleDistributionGoodsBean {
            // Arguments are positional, so each readString fills the next constructor parameter
            // and the read order must match the write order in writeToParcel.
            return SimpleDistributionGoodsBean(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                // presence flag first, then the value
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<SimpleDistributionGoodsBean?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(goodsId)
        parcel.writeString(skuId)
        parcel.writeString(skuCode)
        parcel.writeString(picUrl)
        parcel.writeString(goodsName)
        parcel.writeString(specName)
        parcel.writeString(unitName)
        parcel.writeString(num)
        parcel.writeString(baseNum)
        parcel.writeString(baseUnitName)
        parcel.writeString(assistUnitNum)
        parcel.writeString(assistUnitName)
        // The local copy lets the smart cast to Int work, since the mutable property could change
        // between the null check and the write.
        val isFloat = isFloat
        // A null isFloat writes only the 0 flag, while a value such as 1 writes 1 and then 1,
        // matching the reader that reads a second int only after a nonzero flag.
        if (isFloat == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(isFloat)
        }
    }
}
