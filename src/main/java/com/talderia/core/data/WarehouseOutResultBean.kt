/*
 * Holds two optional ProductBean lists and an optional Boolean flag, and writes them to and reads
 * them from an Android Parcel. writeToParcel and the Parcel constructor must handle the fields in
 * the same order. Each field starts with a presence int (0 for null, 1 for present). A list then
 * has its size and each ProductBean, and the flag has a 0/1 int. CREATOR rebuilds instances
 * through the Parcel constructor.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 出库操作结果判定模型
 */
data class WarehouseOutResultBean(
    var detailDTOList: ArrayList<ProductBean>? = null,
    var goodsVOList: List<ProductBean>? = null,
    var isSuc: Boolean? = null
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them. Only a presence int of 0 gives
     * null, so a present empty list (1, 0) comes back empty, not null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt().let { hasList ->
            if (hasList == 0) {
                null
            } else {
                val size = parcel.readInt()
                // The capacity comes from the size written earlier, so the loop reads exactly that
                // many ProductBean entries and leaves the Parcel at the next field.
                ArrayList<ProductBean>(size).apply {
                    repeat(size) {
                        add(ProductBean.CREATOR.createFromParcel(parcel))
                    }
                }
            }
        },
        parcel.readInt().let { hasList ->
            if (hasList == 0) {
                null
            } else {
                val size = parcel.readInt()
                ArrayList<ProductBean>(size).apply {
                    repeat(size) {
                        add(ProductBean.CREATOR.createFromParcel(parcel))
                    }
                }
            }
        },
        parcel.readInt().let { if (it != 0) parcel.readInt() != 0 else null }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // let returns Unit after writing, which is never null, so the elvis branch writes 0 only
        // when the list itself is null.
        detailDTOList?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)

        goodsVOList?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)

        // true is written as 1,1, false as 1,0 and null as a single 0, so false and null stay
        // distinct after a round trip.
        isSuc?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int = 0

    /**
     * Android needs this CREATOR to rebuild instances. newArray only sizes an array of nulls.
     */
    companion object CREATOR : Parcelable.Creator<WarehouseOutResultBean> {
        override fun createFromParcel(parcel: Parcel): WarehouseOutResultBean {
            return WarehouseOutResultBean(parcel)
        }

        override fun newArray(size: Int): Array<WarehouseOutResultBean?> {
            return arrayOfNulls(size)
        }
    }
}
