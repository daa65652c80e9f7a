/*
 * Holds one order line's product data, filled by Gson from JSON and passed between Android
 * components as a Parcelable. writeToParcel and Creator.createFromParcel must handle the fields in
 * the same order, or every later field is read from the wrong slot. Each of the two nullable Int
 * fields goes as a presence flag, 0 for null or 1 followed by the value, so the reader checks the
 * flag before it reads a value.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SimpleOrderProductBean(
//    获取商品id（兼容id和productId）
    @SerializedName(value = "goodsId", alternate = ["productId", "id"])
    var goodsId: String? = null,
    var manufacturerCode: String? = null,
    var costPrice: String? = null,
    var defaultPrice: String? = null,
    var unitPrice: String? = null,
    var enterPrice: String? = null,//进货价
    var num: Int? = null,
    var lastBuyNum: Int? = null,//最近购买数量
    var transMoney: String? = null,
    var saleNum: String? = null,//销售数量
    var unitName: String? = null,
    var unitId: String? = null,
    var numStr: String? = null,
    var itemPosition: String? = null,
    var remark: String? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(goodsId)
        out.writeString(manufacturerCode)
        out.writeString(costPrice)
        out.writeString(defaultPrice)
        out.writeString(unitPrice)
        out.writeString(enterPrice)
        // A null num is written as a single 0, while a value such as 5 is written as 1 then 5, two
        // ints that createFromParcel must read back in the same way.
        if (num==null){
            out.writeInt(0)
        }else{
            out.writeInt(1)
            out.writeInt(num!!)
        }
        if (lastBuyNum==null){
            out.writeInt(0)
        }else{
            out.writeInt(1)
            out.writeInt(lastBuyNum!!)
        }
        out.writeString(transMoney)
        out.writeString(saleNum)
        out.writeString(unitName)
        out.writeString(unitId)
        out.writeString(numStr)
        out.writeString(itemPosition)
        out.writeString(remark)
    }

    class Creator : Parcelable.Creator<SimpleOrderProductBean> {
        override fun createFromParcel(parcel: Parcel): SimpleOrderProductBean {
            // Arguments are read in constructor order, matching writeToParcel; each flag
            // expression reads the presence int and reads the value int only when the flag is
            // nonzero.
            return SimpleOrderProductBean(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt()==0) null else parcel.readInt(),
                if (parcel.readInt()==0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString())
        }

        override fun newArray(size: Int): Array<SimpleOrderProductBean?> {
            // Returns an array of the requested size with every slot null.
            return Array(size){null}
        }
    }

    companion object{
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable unmarshalling
         * looks up by that name.
         */
        @JvmField
        val CREATOR:Parcelable.Creator<SimpleOrderProductBean> = Creator()
    }
}
