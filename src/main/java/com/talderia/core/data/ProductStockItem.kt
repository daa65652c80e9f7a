/*
 * Holds one stock row, with optional nested rows, and converts it to and from an Android Parcel.
 * writeToParcel writes the fields in a fixed order, and Creator.createFromParcel reads them back
 * in that same order, so the two must always change together. Each nullable number is written as a
 * presence flag and then its value, and the nested list recurses through the same pair of methods.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

class ProductStockItem  constructor(

    var color: String? = "",

    var colorId: String? = null,

    var size: String? = "",

    var stockNum: String? = "",

    var skuCode: String? = "",

    var colorSort: Int? =null,

    var saleNum: Int? =null,

    var sizeSort: Int? =null,

    var skuId: String? = "",

    var totalStockNum: Int? =null,

    var realStockNum: Int? =null,

    var pipelineStockNum: Int? =null,

    var inventoryQuantity: Int? =null,

    var afterStockNum: Int? =0,

    var list: ArrayList<ProductStockItem>? =null,

    var storageName: String? =null,

    var isSelect:Boolean=false,

    var isLast:Boolean?=false,
) : Parcelable {
     /**
      * This is not a constructor parameter and is never written to the parcel, so an item rebuilt
      * by Creator always has it false.
      */
     var isSum:Boolean=false
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Strings are written directly because writeString accepts null. Each nullable Int writes 1
     * and then its value, or just 0, so colorSort = 3 writes 1, 3 while null writes 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.color)
        parcel.writeString(this.colorId)
        parcel.writeString(this.size)
        parcel.writeString(this.stockNum)
        parcel.writeString(this.skuCode)
        if (this.colorSort == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.colorSort!!)
        }
        if (this.saleNum == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.saleNum!!)
        }
        if (this.sizeSort == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.sizeSort!!)
        }
        parcel.writeString(this.skuId)
        if (this.totalStockNum == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.totalStockNum!!)
        }
        if (this.realStockNum == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.realStockNum!!)
        }
        if (this.pipelineStockNum == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.pipelineStockNum!!)
        }
        if (this.inventoryQuantity == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.inventoryQuantity!!)
        }
        if (this.afterStockNum == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.afterStockNum!!)
        }
        // A null list writes 0. Otherwise it writes 1, the element count, and then each child's
        // whole record, so two children write 1, 2, record, record.
        if (this.list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.list!!.size)
            for (item in this.list!!) {
                item.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(this.storageName)
        // isSelect is non-null and needs a single int, while isLast needs a flag plus a 1 or 0 for
        // its value.
        parcel.writeInt(if (this.isSelect) 1 else 0)
        if (this.isLast == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (this.isLast!!) 1 else 0)
        }
    }

    class Creator : Parcelable.Creator<ProductStockItem> {
        override fun createFromParcel(parcel: Parcel): ProductStockItem {
            // Kotlin evaluates these arguments left to right, which keeps each read aligned with
            // its matching write.
            return ProductStockItem(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else arrayListOf<ProductStockItem>().also {
                    // Children are rebuilt through the shared CREATOR, recursing to whatever depth
                    // the writer produced.
                    val size = parcel.readInt()
                    for (i in 0 until size) {
                        it.add(ProductStockItem.CREATOR.createFromParcel(parcel))
                    }
                },
                parcel.readString(),
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ProductStockItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ProductStockItem> = Creator()
    }
}
