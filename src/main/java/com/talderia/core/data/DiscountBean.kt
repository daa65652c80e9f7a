/*
 * Carries a discount campaign's fields between Android components by flattening them into a Parcel
 * and rebuilding them from one. writeToParcel writes each property in declaration order, and the
 * private Parcel constructor reads them back in exactly that order, so the two must always change
 * together. Nullable Ints and nested object lists are preceded by a presence flag so that null
 * survives the round trip. CREATOR is the entry point the platform calls to rebuild instances.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class DiscountBean(
    var beginTime: String? = null,
    var customerTypeExtend: String? = null,

    var customerTypeIds: ArrayList<String>? = null,
    var discountCustomerType: Int? = null,

    var discountGoodsDTOList: ArrayList<LimitedDiscountGoodsDTO>? = null,
    var endTime: String? = null,
    var goodsNum: Int? = null,
    var id: String? = null,
    var minDiscount: Int? = null,
    var name: String? = null,
    var status: Int? = null,
    var storeExtend: String? = null,

    var storeIds: ArrayList<String>? = null,
    var storeName: String? = null,
    var discountGoodsRefs: ArrayList<ProductBeanNew>? = null
) : Parcelable {
    /**
     * Reads fields in the same sequence writeToParcel writes them. Each `readInt() == 0` consumes
     * a presence flag, and the value or list size follows only when that flag was nonzero.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
            ArrayList<LimitedDiscountGoodsDTO>(size).apply {
                // Nested goods records are read one after another, each consuming exactly the data
                // its own writeToParcel produced; a size of 2 reads two LimitedDiscountGoodsDTO
                // records.
                repeat(size) {
                    add(LimitedDiscountGoodsDTO.CREATOR.createFromParcel(parcel))
                }
            }
        },
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
            ArrayList<ProductBeanNew>(size).apply {
                repeat(size) {
                    add(ProductBeanNew.CREATOR.createFromParcel(parcel))
                }
            }
        }
    ) {
    }

    /**
     * Nullable Ints are written as a flag plus a value. For example, goodsNum = 5 writes 1 then 5,
     * while null writes only 0, and the constructor reads the flag first to decide whether a value
     * follows.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(beginTime)
        parcel.writeString(customerTypeExtend)
        // String lists go through writeStringList, which the constructor pairs with
        // createStringArrayList, so no separate presence flag is written here.
        parcel.writeStringList(customerTypeIds)
        if (discountCustomerType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(discountCustomerType!!)
        }

        // Object lists write flag 1, then their size, then each element. An empty list writes 1
        // and 0, which reads back as an empty list rather than null.
        if (discountGoodsDTOList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(discountGoodsDTOList!!.size)
            discountGoodsDTOList!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }

        parcel.writeString(endTime)

        if (goodsNum == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(goodsNum!!)
        }
        parcel.writeString(id)

        if (minDiscount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(minDiscount!!)
        }
        parcel.writeString(name)

        if (status == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(status!!)
        }

        parcel.writeString(storeExtend)
        parcel.writeStringList(storeIds)
        parcel.writeString(storeName)

        // Uses the same flag, size and element layout as discountGoodsDTOList, with ProductBeanNew
        // records as the elements. This is the last value the constructor reads.
        if (discountGoodsRefs == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(discountGoodsRefs!!.size)
            discountGoodsRefs!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DiscountBean> {
            override fun createFromParcel(parcel: Parcel): DiscountBean {
                return DiscountBean(parcel)
            }

            override fun newArray(size: Int): Array<DiscountBean?> {
                return arrayOfNulls(size)
            }
        }
    }
}
