/*
 * Carries one product record (identifiers, quantities and prices as strings, a list of units, and
 * integer or boolean error flags) that Gson fills from JSON and Android's Parcel copies between
 * components. writeToParcel flattens the fields into a fixed sequence, and
 * CREATOR.createFromParcel reads that same sequence back into a new instance, so the two methods
 * form a single wire format. Any added, removed or reordered field must be changed in both methods
 * at the same position, or every later read is shifted and yields wrong values.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * All properties are nullable with null defaults, so Gson or a caller can leave any of them unset;
 * the annotation on specNameModifiedError lets JSON key existSpecModifyError fill it as well.
 */
data class ProductCheckBean(
    var goodsId: String? = null,
    var skuId: String? = null,
    var manufacturerCode: String? = null,
    var num: String? = null,
    var unitPrice: String? = null,
    var stockStr: String? = null,
    var recentlySalePrice: String? = null,
    var ratio: String? = null,
    var realStockNum: String? = null,
    var goodsUnitVOS: ArrayList<ProductUnitBean>? = null,
    var goodsName: String? = null,
    var specName: String? = null,
    var costPrice: String? = null,
    var saleNum: String? = null,
    var unitId: String? = null,
    var unitName: String? = null,
    var transMoney: String? = null,
    var remark: String? = null,
    var isUnable: Int? = null,
    var goodsError: Int? = null,
    var invalidUnit: Int? = null,
    var uniqueId: String? = null,
    var unitCountError: Int? = null,
    var isBelowCost: Boolean? = null,
    var specError: Int? = null,
    var specNameDisableError: Int? = null, //禁用错误 0：正常；1：错误
    @SerializedName(value = "specNameModifiedError", alternate = ["existSpecModifyError"])
    var specNameModifiedError: Int? = null, //商品规格名称被修改的错误 0：正常；1：错误
) : Parcelable {
    /**
     * Strings go straight to writeString because Parcel's string encoding already records null,
     * while the list, the Ints and the Boolean need an explicit presence flag; uniqueId sits
     * between invalidUnit and unitCountError, and the reader must keep that exact position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(goodsId)
        parcel.writeString(skuId)
        parcel.writeString(manufacturerCode)
        parcel.writeString(num)
        parcel.writeString(unitPrice)
        parcel.writeString(stockStr)
        parcel.writeString(recentlySalePrice)
        parcel.writeString(ratio)
        parcel.writeString(realStockNum)
        // Nullable values are written as a presence flag followed by the value
        val goodsUnitVOS = this.goodsUnitVOS
        // A null list writes just 0; an empty list writes 1 then 0; a list of two units writes 1,
        // 2, then each unit's own fields back to back with no per-element flag, so elements are
        // never null here.
        if (goodsUnitVOS == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(goodsUnitVOS.size)
            goodsUnitVOS.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(goodsName)
        parcel.writeString(specName)
        parcel.writeString(costPrice)
        parcel.writeString(saleNum)
        parcel.writeString(unitId)
        parcel.writeString(unitName)
        parcel.writeString(transMoney)
        parcel.writeString(remark)
        val isUnable = this.isUnable
        if (isUnable == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(isUnable)
        }
        val goodsError = this.goodsError
        if (goodsError == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(goodsError)
        }
        val invalidUnit = this.invalidUnit
        if (invalidUnit == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(invalidUnit)
        }
        parcel.writeString(uniqueId)
        val unitCountError = this.unitCountError
        if (unitCountError == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(unitCountError)
        }
        val isBelowCost = this.isBelowCost
        if (isBelowCost == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Parcel is given the Boolean as an Int, so false becomes flag 1 then 0, true becomes
            // 1 then 1, and null is a lone 0.
            parcel.writeInt(if (isBelowCost) 1 else 0)
        }
        val specError = this.specError
        if (specError == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(specError)
        }
        val specNameDisableError = this.specNameDisableError
        if (specNameDisableError == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(specNameDisableError)
        }
        val specNameModifiedError = this.specNameModifiedError
        if (specNameModifiedError == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(specNameModifiedError)
        }
    }

    /**
     * Returns 0 because nothing written here is a file descriptor.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion object CREATOR exposes it as the static CREATOR field that Android
     * looks up when it unparcels this class.
     */
    companion object CREATOR : Parcelable.Creator<ProductCheckBean> {
        /**
         * Reads values in exactly the order writeToParcel wrote them, then passes them
         * positionally to the constructor, whose parameter order must also match.
         */
        override fun createFromParcel(parcel: Parcel): ProductCheckBean {
            val goodsId = parcel.readString()
            val skuId = parcel.readString()
            val manufacturerCode = parcel.readString()
            val num = parcel.readString()
            val unitPrice = parcel.readString()
            val stockStr = parcel.readString()
            val recentlySalePrice = parcel.readString()
            val ratio = parcel.readString()
            val realStockNum = parcel.readString()
            // A 0 flag means the list was null; otherwise the next Int is the element count, and
            // that many units are read in sequence.
            val goodsUnitVOS = if (parcel.readInt() == 0)
                null
            else {
                val size = parcel.readInt()
                // The count is used as the initial capacity, then repeat appends one unit per
                // iteration, so the list ends with exactly size elements.
                ArrayList<ProductUnitBean>(size).apply {
                    repeat(size) {
                        // Each unit consumes only its own fields from the shared parcel, leaving
                        // the read position at goodsName once the loop ends.
                        val vos = ProductUnitBean.createFromParcel(parcel)
                        this += vos
                    }
                }
            }
            val goodsName = parcel.readString()
            val specName = parcel.readString()
            val costPrice = parcel.readString()
            val saleNum = parcel.readString()
            val unitId = parcel.readString()
            val unitName = parcel.readString()
            val transMoney = parcel.readString()
            val remark = parcel.readString()
            val isUnable = if (parcel.readInt() == 0)
                null
            else
                parcel.readInt()
            val goodsError = if (parcel.readInt() == 0)
                null
            else
                parcel.readInt()
            val invalidUnit = if (parcel.readInt() == 0)
                null
            else
                parcel.readInt()
            val uniqueId = parcel.readString()
            val unitCountError = if (parcel.readInt() == 0)
                null
            else
                parcel.readInt()
            // The value is any nonzero Int rather than exactly 1, so flag 1 followed by 0 gives
            // false and flag 1 followed by 1 gives true.
            val isBelowCost = if (parcel.readInt() == 0)
                null
            else
                parcel.readInt() != 0
            val specError = if (parcel.readInt() == 0)
                null
            else
                parcel.readInt()
            val specNameDisableError = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readInt()
            }
            val specNameModifiedError = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readInt()
            }
            // Arguments are positional, so goodsUnitVOS must stay tenth and uniqueId twenty-second
            // to line up with the constructor.
            return ProductCheckBean(
                goodsId,
                skuId,
                manufacturerCode,
                num,
                unitPrice,
                stockStr,
                recentlySalePrice,
                ratio,
                realStockNum,
                goodsUnitVOS,
                goodsName,
                specName,
                costPrice,
                saleNum,
                unitId,
                unitName,
                transMoney,
                remark,
                isUnable,
                goodsError,
                invalidUnit,
                uniqueId,
                unitCountError,
                isBelowCost,
                specError,
                specNameDisableError,
                specNameModifiedError
            )
        }

        /**
         * Supplies a typed array of the requested length with every slot null, for Parcel to fill
         * when it reads arrays of this class.
         */
        override fun newArray(size: Int): Array<ProductCheckBean?> {
            return arrayOfNulls(size)
        }
    }
}
