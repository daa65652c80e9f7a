/*
 * Carries a print content group across Android parcels: writeToParcel writes each nullable Int as
 * a 0/1 flag plus its value, then the name string, then the list as a flag, size and items, and
 * the Parcel constructor reads them back in that exact order.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * @description: 打印内容分组数据
 */
data class PrintContentGroupData(
        var billType: Int? = null,// 单据类型
        var templateType: Int? = null,// 模版类型
        var templateTypeStr: String? = null,// 模版类型名称
        var content: ArrayList<PrintContentData>? = null) : Parcelable {

    // 可空字段先写入 0/1 标记，再写入值
    constructor(parcel: Parcel) : this(
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString(),
            null) {
        // A 0 flag leaves content null; otherwise the size read next sets how many items are
        // parsed, so an empty list comes back empty, not null.
        if (parcel.readInt() != 0) {
            val size : Int = parcel.readInt()
            content = java.util.ArrayList<PrintContentData>(size)
            for (i in 0 until size) {
                var itdata : PrintContentData= PrintContentData.CREATOR.createFromParcel(parcel)
                content?.add(itdata)
            }
        }
    }


    /**
     * The write order must mirror the Parcel constructor field by field; moving any step misaligns
     * every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val billType = billType
        if (billType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(billType)
        }
        val templateType = templateType
        if (templateType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(templateType)
        }
        parcel.writeString(templateTypeStr)
        val content = content
        if (content == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(content.size)
            // Items are written inline without their own flag, so each must be read back through
            // PrintContentData.CREATOR.
            content.forEach{
                it.writeToParcel(parcel,flags)
            }
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PrintContentGroupData> {
        override fun createFromParcel(parcel: Parcel): PrintContentGroupData {
            return PrintContentGroupData(parcel)
        }

        override fun newArray(size: Int): Array<PrintContentGroupData?> {
            return arrayOfNulls(size)
        }
    }


}
