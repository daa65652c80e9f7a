/*
 * Holds one SKU record with all-nullable fields that Gson fills from JSON and that Android can
 * pass between components as a Parcelable. writeToParcel writes the fields in constructor order,
 * and Creator.createFromParcel reads them back in that same order. The order is the only thing
 * that lines values up, so adding, removing or moving a field means changing both methods the same
 * way. The companion's CREATOR field exposes the Creator so Android can rebuild instances.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.JsonAdapter

import java.util.ArrayList

data class ProductSkuBean @JvmOverloads constructor(
    var costPrice: String? = null,//成本价
    var movingCostPrice: String? = null,//动态成本价
    var purchaseCostPrice: String? = null,//最近采购价
    var id: String? = null,
    var goodsId: String? = null,
    var specName: String? = null,//规格名称
    @JsonAdapter(IntBooleanTypeAdapter::class)
    var isEnable: Int? = null,//0,1 !
    var skuCode: String? = null,
    var realStockNum: String? = null,//实际库存量
    var recentlySalePrice: String? = null,//最近销价
    var recentlyPurchasePrice: String? = null,//最近采购价
    var lastSkuTradeTime: String? = null,//最近交易时间！
    var unitName: String? = null,//主单位名称
    var assistUnitName: String? = null,//辅助单位名称
    var remark: String? = null,
    var simpleGoodsUnitVOList: ArrayList<ProductUnitBean>? = null,//单位数据集合，包括主/辅助单位、以及它们的进制转换率
    var displayStockNum: String? = null,
    /*
    数量与单位
     */
    var selectInputNum: String? = null,//选中数量？
    var selectUnitName: String? = null,//选中单位？
    var selectPriceUnitName: String? = null,//选中价格单位？
    var selectDealPrice: String? = null,//交易单价？
    var selectAddedUnit: ProductUnitBean? = null//选中的辅助单位
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(costPrice)
        parcel.writeString(movingCostPrice)
        parcel.writeString(purchaseCostPrice)
        parcel.writeString(id)
        parcel.writeString(goodsId)
        parcel.writeString(specName)
        // Parcel has no writer for a nullable Int, so a 1 marker comes before the value and a lone
        // 0 stands for null; for example, isEnable = 1 writes 1 then 1, while null writes just 0.
        if (isEnable != null) {
            parcel.writeInt(1)
            parcel.writeInt(isEnable!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(skuCode)
        parcel.writeString(realStockNum)
        parcel.writeString(recentlySalePrice)
        parcel.writeString(recentlyPurchasePrice)
        parcel.writeString(lastSkuTradeTime)
        parcel.writeString(unitName)
        parcel.writeString(assistUnitName)
        parcel.writeString(remark)
        // The list is written as a marker, then a count, then each unit's own fields with no
        // marker per element, so a two-unit list writes 1, 2, unit, unit.
        if (null != simpleGoodsUnitVOList) {
            parcel.writeInt(1)
            parcel.writeInt(simpleGoodsUnitVOList!!.size)
            simpleGoodsUnitVOList?.forEach {
                it.writeToParcel(parcel,flags)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(displayStockNum)
        parcel.writeString(selectInputNum)
        parcel.writeString(selectUnitName)
        parcel.writeString(selectPriceUnitName)
        parcel.writeString(selectDealPrice)
        // The single nested unit uses the same 1/0 marker scheme, without a count.
        if (null != selectAddedUnit) {
            parcel.writeInt(1)
            selectAddedUnit?.writeToParcel(parcel, flags)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * Returning 0 means the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<ProductSkuBean> {
        override fun createFromParcel(parcel: Parcel): ProductSkuBean {
            // Constructor arguments are read by position; each marker read decides whether the
            // value after it is read or null is passed.
            return ProductSkuBean(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    // element count followed by the units written without null markers
                    val size = parcel.readInt()
                    // The list is created with capacity for size elements, then size units are
                    // read in a row through ProductUnitBean's creator, matching the writer loop.
                    ArrayList<ProductUnitBean>(size).apply {
                        repeat(size) { add(ProductUnitBean.CREATOR.createFromParcel(parcel)) }
                    }
                } else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) ProductUnitBean.CREATOR.createFromParcel(parcel) else null
            )
        }

        /**
         * Returns an array of the requested length filled with nulls, for reading arrays of this
         * type.
         */
        override fun newArray(size: Int): Array<ProductSkuBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProductSkuBean> = Creator()
    }
}
