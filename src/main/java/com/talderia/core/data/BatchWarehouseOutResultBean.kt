/*
 * Holds three lists of order numbers and two lists of ProductBean, and makes them Parcelable.
 * writeToParcel writes the five fields in declaration order, and the private Parcel constructor,
 * reached through CREATOR, reads them back in exactly that order. Each product list is framed by a
 * presence flag and an item count before its items.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class BatchWarehouseOutResultBean(
    var failOrderNos: List<String>? = null,
    var goodsVOList: List<ProductBean>? = null,
    var detailDTOList: ArrayList<ProductBean>? = null,
    var lessStockOrderNos: List<String>? = null,
    var successOrderNos: List<String>? = null
) : Parcelable {
    private constructor(ics: Parcel) : this(
         ics.createStringArrayList(),

        if (ics.readInt() == 0) null else ArrayList<ProductBean>().apply {
            repeat(ics.readInt()) {
                add(ProductBean.CREATOR.createFromParcel(ics))
            }
        },
        if (ics.readInt() == 0) null else ArrayList<ProductBean>().apply {
            repeat(ics.readInt()) {
                add(ProductBean.CREATOR.createFromParcel(ics))
            }
        },
        ics.createStringArrayList(),
        ics.createStringArrayList()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeStringList(failOrderNos)
            // 1 marks a present list, 0 a null one
            writeInt(goodsVOList?.run { 1 }?:0)
            goodsVOList?.let {
                writeInt(it.size)
                // Each item writes itself inline, so the reader must consume exactly what
                // ProductBean writes, or every later field shifts.
                it.forEach { it.writeToParcel(this,flags) }
            }
            writeInt(detailDTOList?.run { 1 }?:0)
            detailDTOList?.let {
                writeInt(it.size)
                it.forEach { it.writeToParcel(this,flags) }
            }
            writeStringList(lessStockOrderNos)
            writeStringList(successOrderNos)
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BatchWarehouseOutResultBean> {
        override fun createFromParcel(ics: Parcel) = BatchWarehouseOutResultBean(ics)

        override fun newArray(size: Int): Array<BatchWarehouseOutResultBean?> = arrayOfNulls(size)
    }
}
