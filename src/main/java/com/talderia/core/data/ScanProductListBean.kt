/*
 * Parcelable holder for two optional lists of ProductBean. Each list is written as a 0/1 presence
 * flag. A present list is then followed by its size and by each item, written through
 * ProductBean's own writeToParcel. createFromParcel reads that same sequence back, so the first
 * list must always come before the second on both sides. A null list and an empty list stay
 * distinct.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class ScanProductListBean(
    var douBaoScanSkuDTOList: ArrayList<ProductBean>? = null,
    var simpleGoodsInfoVOList: ArrayList<ProductBean>? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // 0 marks null. An empty list writes 1 and then size 0, so it comes back as an empty list
        // rather than null.
        if(douBaoScanSkuDTOList == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(douBaoScanSkuDTOList!!.size)
            douBaoScanSkuDTOList!!.forEach {
                // Items have no separator, so ProductBean.CREATOR must read exactly the bytes that
                // ProductBean.writeToParcel writes, or the second list is misread.
                it.writeToParcel(parcel,flags)
            }
        }
        if(simpleGoodsInfoVOList == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(simpleGoodsInfoVOList!!.size)
            simpleGoodsInfoVOList!!.forEach {
                it.writeToParcel(parcel,flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<ScanProductListBean> {
        override fun createFromParcel(parcel: Parcel): ScanProductListBean {
            // Each list: presence flag, then size, then the items one by one
            val douBaoScanSkuDTOList = if (parcel.readInt() == 0) null
            else {
                val size = parcel.readInt()
                // For a list of two items the reader sees 1, then 2, then two ProductBean
                // payloads, and it presizes the list to 2.
                ArrayList<ProductBean>(size).also { list ->
                    repeat(size) { list.add(ProductBean.CREATOR.createFromParcel(parcel)) }
                }
            }
            // The second flag is only reached after every item of the first list has been
            // consumed.
            val simpleGoodsInfoVOList = if (parcel.readInt() == 0) null
            else {
                val size = parcel.readInt()
                ArrayList<ProductBean>(size).also { list ->
                    repeat(size) { list.add(ProductBean.CREATOR.createFromParcel(parcel)) }
                }
            }
            return ScanProductListBean(douBaoScanSkuDTOList, simpleGoodsInfoVOList)
        }

        override fun newArray(size: Int): Array<ScanProductListBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScanProductListBean> = Creator()
    }
}
