/*
 * Makes an order line item transferable through Android Parcels. writeToParcel writes every
 * property in one fixed sequence, and Creator.createFromParcel reads them back in exactly that
 * sequence to rebuild the object, so the two methods must always change together. Nullable Int and
 * Boolean properties and the picture list each get a leading presence flag, while strings rely on
 * Parcel's own null handling for writeString and readString. The nested picture objects are
 * written and read by ProductPicBean's own parceling code, so their layout is part of this stream.
 * CREATOR exposes the Creator through a static field for the Android runtime.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * All properties are mutable and nullable with null defaults, so an instance can be built empty
 * and filled in later; quantities, prices and the ratio are held as strings, not numbers.
 */
data class OrderProductBean(
    var id: String? = null,
    var goodsId: String? = null,
    var goodsName: String? = null,
    var specName: String? = null,
    var manufacturerCode: String? = null,
    var num: String? = null,
    var unitPrice: String? = null,
    var unitName: String? = null,
    var remark: String? = null,
    var generationRemark: String? = null,
    var skuId: String? = null,
    var skuCode: String? = null,
    //客户端自己定义的唯一识别码
    var uniqueId: String? = null,
    //商品转换比例
    var ratio: String? = null,
    //控制商品是否可以修改数量
    var isSale: Int? = null,
    //商品基础单位是否可以修改价格
    var isPrice: Int? = null,
    //控制商品辅助单位是否可以修改数量
    var assistUnitIsSale: Int? = null,
    //商品辅助单位是否可以修改价格
    var assistUnitIsPrice: Int? = null,
    //商品是否可加入购物车
    var isAdd: Boolean? = null,
    var picUrl: String? = null,

    var picUrls: ArrayList<ProductPicBean>? = null,

    //排序索引
    var orderSort: String? = null,

    //基础数量
    var baseNum: String? = null,
    //基础单位
    var baseUnitName: String? = null,
    //辅助单位数量
    var assistUnitNum: String? = null,
    //辅助单位
    var assistUnitName: String? = null,

    /**
     * 数量是否为小数
     */
    var isFloat: Int? = null,
    var goodsBarCode: String? = null
) : Parcelable {
    /**
     * Zero reports that the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order of writes here defines the wire layout; adding, removing or moving a write without
     * the matching read in createFromParcel shifts every later value onto the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(goodsId)
        parcel.writeString(goodsName)
        parcel.writeString(specName)
        parcel.writeString(manufacturerCode)
        parcel.writeString(num)
        parcel.writeString(unitPrice)
        parcel.writeString(unitName)
        parcel.writeString(remark)
        parcel.writeString(generationRemark)
        parcel.writeString(skuId)
        parcel.writeString(skuCode)
        parcel.writeString(uniqueId)
        parcel.writeString(ratio)
        // Nullable Int encoding: a 0 flag alone for null, otherwise a 1 flag followed by the
        // value, so isSale = 3 writes 1 then 3 and a null isSale writes just 0.
        if (isSale == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(isSale!!)
        }
        if (isPrice == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(isPrice!!)
        }
        if (assistUnitIsSale == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(assistUnitIsSale!!)
        }
        if (assistUnitIsPrice == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(assistUnitIsPrice!!)
        }
        // The Boolean is stored as a presence flag plus 1 or 0, which keeps three states apart:
        // null, true and false.
        if (isAdd == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isAdd!!) 1 else 0)
        }
        parcel.writeString(picUrl)
        // The list is written as presence flag, element count, then each element in turn; an empty
        // list writes 1 and 0 and comes back as an empty list, not null.
        if (picUrls == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(picUrls!!.size)
            // Each element writes its own fields inline, and createFromParcel reads exactly size
            // elements back with ProductPicBean.CREATOR, so both sides of that class must agree
            // too.
            for (i in picUrls!!) {
                i.writeToParcel(parcel, flags)
            }
        }

        parcel.writeString(orderSort)
        parcel.writeString(baseNum)
        parcel.writeString(baseUnitName)
        parcel.writeString(assistUnitNum)
        parcel.writeString(assistUnitName)
        if (isFloat == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(isFloat!!)
        }

        parcel.writeString(goodsBarCode)
    }


    /**
     * Rebuilds the object by reading values in the same order writeToParcel wrote them, then
     * passing them positionally to the constructor.
     */
    class Creator : Parcelable.Creator<OrderProductBean> {
        override fun createFromParcel(parcel: Parcel): OrderProductBean {
            val id = parcel.readString()
            val goodsId = parcel.readString()
            val goodsName = parcel.readString()
            val specName = parcel.readString()
            val manufacturerCode = parcel.readString()
            val num = parcel.readString()
            val unitPrice = parcel.readString()
            val unitName = parcel.readString()
            val remark = parcel.readString()
            val generationRemark = parcel.readString()
            val skuId = parcel.readString()
            val skuCode = parcel.readString()
            val uniqueId = parcel.readString()
            val ratio = parcel.readString()
            // The first readInt is the presence flag; the value itself is read only when the flag
            // is non-zero, matching the 0 or 1-then-value layout.
            val isSale = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readInt()
            }
            val isPrice = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readInt()
            }
            val assistUnitIsSale = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readInt()
            }
            val assistUnitIsPrice = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readInt()
            }
            val isAdd = if (parcel.readInt() == 0) {
                null
            } else {
                // Any non-zero stored int becomes true.
                parcel.readInt() != 0
            }
            val picUrl = parcel.readString()

            val picUrls = if (parcel.readInt() == 0) {
                null
            } else {
                // The stored count presizes the ArrayList and fixes how many element records are
                // consumed from the parcel.
                val size = parcel.readInt()
                ArrayList<ProductPicBean>(size).apply {
                    for (i in 0 until size) {
                        add(ProductPicBean.CREATOR.createFromParcel(parcel))
                    }
                }
            }

            val orderSort = parcel.readString()
            val baseNum = parcel.readString()
            val baseUnitName = parcel.readString()
            val assistUnitNum = parcel.readString()
            val assistUnitName = parcel.readString()
            val isFloat = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readInt()
            }
            val goodsBarCode = parcel.readString()
            // Arguments are positional, so their order must match the constructor's parameter
            // order; swapping two values of the same type still compiles but puts data in the
            // wrong property.
            return OrderProductBean(
                id,
                goodsId,
                goodsName,
                specName,
                manufacturerCode,
                num,
                unitPrice,
                unitName,
                remark,
                generationRemark,
                skuId,
                skuCode,
                uniqueId,
                ratio,
                isSale,
                isPrice,
                assistUnitIsSale,
                assistUnitIsPrice,
                isAdd,
                picUrl,
                picUrls,
                orderSort,
                baseNum,
                baseUnitName,
                assistUnitNum,
                assistUnitName, isFloat, goodsBarCode
            )
        }

        /**
         * Returns an array of nulls of the requested size for the parceling framework to fill.
         */
        override fun newArray(size: Int): Array<OrderProductBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField makes CREATOR a real static field, which is where Android's Parcelable
         * machinery looks for the creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<OrderProductBean> = Creator()
    }
}
