/*
 * Holds the query parameters for a goods-list request, such as paging, customer, supplier and
 * order ids, search text, goods filters and category filters, and lets them pass between Android
 * components as a Parcelable. writeToParcel writes every field in a fixed order. The private
 * Parcel constructor, reached through CREATOR.createFromParcel, reads the fields back in that same
 * order, so the two must always change together. Each nullable Int and the filter list is preceded
 * by a 0/1 presence flag, while strings and the string list rely on Parcel's own null handling.
 */
package com.talderia.simple_order.form

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property defaults to null, so the Parcel constructor can start from this() and then assign
 * each field in write order.
 */
class SimpleGoodsList(
     var pageNo: Int? = null,
     var pageSize: Int? = null,
     var chooseGoodsWay: Int? = null,
     var customerId: String? = null,
     var supplierId: String? = null,
     var orderSupplierId: String? = null,
     var supplierName: String? = null,
     var orderId: String? = null,
     var goodsIdList: ArrayList<String>? = null,
     var searchParam: String? = null,
     var manufacturerCode: String? = null,
     var goodsName: String? = null,
     var specName: String? = null,
     var goodsId: String? = null,
     var isEnable: Int? = null,
     var chooseGoodsSortType: String? = null,
     var chooseGoodsTabType: String? = null,
     var skuCode: String? = null,
     var categoryFilterAOList: ArrayList<CategoryFilterAOBean>? = null
) : Parcelable {

    private constructor(parcel: Parcel) : this() {
        // Each nullable Int reads a flag first: 0 gives null, and anything else means the next int
        // is the value, so pageNo = 5 arrives as 1, 5.
        pageNo = if (parcel.readInt()==0)null else parcel.readInt()
        pageSize =if (parcel.readInt()==0)null else parcel.readInt()
        chooseGoodsWay = if (parcel.readInt()==0)null else parcel.readInt()
        customerId = parcel.readString()
        supplierId = parcel.readString()
        orderSupplierId = parcel.readString()
        supplierName = parcel.readString()
        orderId = parcel.readString()
        // Paired with writeStringList, so a list written as null comes back as null.
        goodsIdList = parcel.createStringArrayList()
        searchParam = parcel.readString()
        manufacturerCode = parcel.readString()
        goodsName = parcel.readString()
        specName = parcel.readString()
        goodsId = parcel.readString()
        isEnable = if (parcel.readInt()==0)null else parcel.readInt()
        chooseGoodsSortType = parcel.readString()
        chooseGoodsTabType = parcel.readString()
        skuCode = parcel.readString()
        // Flag 0 gives a null list; otherwise a count follows, then that many parcelables, so two
        // filters arrive as 1, 2, item, item.
        if (parcel.readInt()==0)
            categoryFilterAOList=null
        else{
            val size = parcel.readInt()
            categoryFilterAOList = ArrayList<CategoryFilterAOBean>(size).apply {
                for (i in 0 until size) {
                    // The class loader passed here is used to resolve each CategoryFilterAOBean as
                    // it is read.
                    add(parcel.readParcelable(SimpleGoodsList::class.java.classLoader))
                }

            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the same flag-then-value layout the constructor expects; the !! here runs only
        // after the null check.
        if (pageNo==null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(pageNo!!)
        }

        if (pageSize==null)
            parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(pageSize!!)
        }

        if (chooseGoodsWay==null)
            parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(chooseGoodsWay!!)
        }

        parcel.writeString(customerId)
        parcel.writeString(supplierId)
        parcel.writeString(orderSupplierId)
        parcel.writeString(supplierName)
        parcel.writeString(orderId)
        parcel.writeStringList(goodsIdList)
        parcel.writeString(searchParam)
        parcel.writeString(manufacturerCode)
        parcel.writeString(goodsName)
        parcel.writeString(specName)
        parcel.writeString(goodsId)

        if (isEnable==null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(isEnable!!)
        }

        parcel.writeString(chooseGoodsSortType)
        parcel.writeString(chooseGoodsTabType)
        parcel.writeString(skuCode)
        // Writes the presence flag, then the size, then each element, matching the constructor's
        // read loop.
        if (categoryFilterAOList==null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(categoryFilterAOList!!.size)
            for (s in categoryFilterAOList!!) {
                parcel.writeParcelable(s,flags)
            }
        }
    }

    /**
     * Returns 0, so no special contents such as file descriptors are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up that field to rebuild instances from
     * a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<SimpleGoodsList> {
        override fun createFromParcel(parcel: Parcel): SimpleGoodsList {
            return SimpleGoodsList(parcel)
        }

        override fun newArray(size: Int): Array<SimpleGoodsList?> {
            return arrayOfNulls(size)
        }
    }


}
