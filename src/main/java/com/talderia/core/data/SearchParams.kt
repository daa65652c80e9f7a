/*
 * Holds optional search and filter criteria for goods, stock and delivery queries, and lets the
 * whole set travel between Android components as a Parcel. writeToParcel writes every property in
 * one fixed order, and Creator.createFromParcel reads them back in that same order as positional
 * constructor arguments. The companion CREATOR field exposes the Creator to the Parcelable
 * framework.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property defaults to null, so a caller sets only the criteria it needs and leaves the rest
 * unset.
 */
data class SearchParams(
    var color: String? = null,
    var storageId: String? = null,
    var customerId: String? = null,
    var deliverNum: String? = null,
    var endTime: String? = null,
    var goodsId: String? = null,
    var goodsName: String? = null,
    var manufacturerCode: String? = null,//厂家货号
    var pageNo: Int? = null,
    var pageSize: Int? = null,
    var picUrl: String? = null,
    var saleNum: String? = null,
    var searchKey: String? = null,
    var shortNum: String? = null,
    var size: String? = null,
    var skuIds: ArrayList<String>? = null,
    var sortColumn: String? = null,//排序列字段
    var sortType: String? = null,//排序方式
    var sourceType: String? = null,//来源类型
    var startTime: String? = null,
    var stockNum: String? = null,
    var storeId: String? = null,
    var supplier: String? = null,
    var supplierId: String? = null,
    var unDeliverNum: String? = null,
    var uuid: String? = null,
    var factoryStorageId: String? = null,
    var orderPlanId: String? = null
) : Parcelable {

    /**
     * A Parcel is read by position, not by name, so this write order must match the argument order
     * in createFromParcel exactly; a new property must go in at the same place in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(color)
        parcel.writeString(storageId)
        parcel.writeString(customerId)
        parcel.writeString(deliverNum)
        parcel.writeString(endTime)
        parcel.writeString(goodsId)
        parcel.writeString(goodsName)
        parcel.writeString(manufacturerCode)
        // A nullable Int has no null form in a Parcel, so a flag comes first: pageNo = 3 writes 1
        // then 3, while null writes only 0 and no value follows.
        if (pageNo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(pageNo ?: 0)
        }
        if (pageSize == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(pageSize ?: 0)
        }

        parcel.writeString(picUrl)
        parcel.writeString(saleNum)
        parcel.writeString(searchKey)
        parcel.writeString(shortNum)
        parcel.writeString(size)
        // writeStringList also accepts a null list, and createStringArrayList then returns null,
        // so skuIds keeps its null state.
        parcel.writeStringList(skuIds)
        parcel.writeString(sortColumn)
        parcel.writeString(sortType)
        parcel.writeString(sourceType)
        parcel.writeString(startTime)
        parcel.writeString(stockNum)
        parcel.writeString(storeId)
        parcel.writeString(supplier)
        parcel.writeString(supplierId)
        parcel.writeString(unDeliverNum)
        parcel.writeString(uuid)
        parcel.writeString(factoryStorageId)
        parcel.writeString(orderPlanId)
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SearchParams> {
        override fun createFromParcel(parcel: Parcel): SearchParams {
            // For pageNo and pageSize, the first readInt reads the flag. A flag of 0 gives null
            // and reads nothing more; any other flag reads the next int as the value.
            return SearchParams(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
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
                parcel.readString()
            )
        }

        /**
         * The framework calls this for typed arrays; it returns an array of the requested size
         * filled with nulls.
         */
        override fun newArray(size: Int): Array<SearchParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchParams> = Creator()
    }
}
