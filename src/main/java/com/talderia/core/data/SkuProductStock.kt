/*
 * Holds one color's stock figures and its per-size list, and writes them into a Parcel in
 * declaration order so that the Parcel constructor can read them back by position. Strings go
 * straight through writeString, while each nullable Int, the Boolean and the list get a presence
 * flag first. Any field that is added or reordered must change writeToParcel and the constructor
 * together, or every later read lands on the wrong value.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 商品颜色库存信息
 */
data class SkuProductStock(
        val color: String? = null, // 颜色名称
        val colorId: String? = null, // 颜色id
        var sizeStockList: List<SizeStock>? = null, // 大小类型和对应的数量
        var colorNum: Int? = null, // 当前颜色库存，指大小库存总和
        var refundNum: Int? = null, // 退货总和
        var addNum: Int? = null, // 新增调拨总和
        var picUrl: String? = null, // 商品图片
        var afterNum: Int? = null, // 实际库存
        var isSelect: Boolean? = null // 标记是否被选择
) : Parcelable {
    // Each nullable non-string value is preceded by a 0/1 presence flag; the list also carries its size
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            if (source.readInt() == 0) null else List(source.readInt()) { SizeStock.CREATOR.createFromParcel(source) },
            if (source.readInt() == 0) null else source.readInt(),
            if (source.readInt() == 0) null else source.readInt(),
            if (source.readInt() == 0) null else source.readInt(),
            source.readString(),
            if (source.readInt() == 0) null else source.readInt(),
            if (source.readInt() == 0) null else source.readInt() != 0)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(color)
        writeString(colorId)
        val sizeList = sizeStockList
        if (sizeList == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(sizeList.size)
            sizeList.forEach { it.writeToParcel(this, flags) }
        }
        // With colorNum = 12 the stream gets 1, 12; with null it gets only 0. The constructor
        // reads the second int only after it sees a nonzero flag.
        val colorCount = colorNum
        if (colorCount == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(colorCount)
        }
        val refundCount = refundNum
        if (refundCount == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(refundCount)
        }
        val addCount = addNum
        if (addCount == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(addCount)
        }
        // picUrl sits between addNum and afterNum here, matching its read position in the
        // constructor.
        writeString(picUrl)
        val afterCount = afterNum
        if (afterCount == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(afterCount)
        }
        // The Boolean is stored as a flag plus 1 or 0, so false writes 1, 0 and null writes only
        // 0. The constructor maps any nonzero value back to true.
        val selected = isSelect
        if (selected == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(if (selected) 1 else 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SkuProductStock> = object : Parcelable.Creator<SkuProductStock> {
            override fun createFromParcel(source: Parcel): SkuProductStock = SkuProductStock(source)
            override fun newArray(size: Int): Array<SkuProductStock?> = arrayOfNulls(size)
        }
    }
}
