/*
 * Describes one data-permission entry (two switches, a time range, a day value and an isolation
 * type) and implements Parcelable. Each of the five nullable non-string fields is written as a
 * presence int, followed by its value only when that int is 1. Booleans are stored as ints 1 or 0.
 * CREATOR rebuilds objects through the Parcel constructor, whose reads must follow writeToParcel's
 * field order.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable

//数据权限
data class DataPermission(
    var id: String? = null,
    var name: String? = null,
    var isChecked: Boolean? = false,//开关
    var hasTimeRange: Boolean? = false,//开关
    var timeRange: Int? = null,//时间周期
    var dataPermissionDayMap: Int? = null,
    var isolateType: Int? = 0,//数据隔离权限
) : Parcelable {
    /**
     * Each field reads a presence flag first. For example, isChecked=false is written as 1 then 0
     * and read back as false, while null is written as a single 0 and read back as null. A new
     * field has to go at the same position here and in writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        // 每个可空字段先写是否为空的标记，再写数值
        val isChecked = isChecked
        if (isChecked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isChecked) 1 else 0)
        }
        val hasTimeRange = hasTimeRange
        if (hasTimeRange == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (hasTimeRange) 1 else 0)
        }
        val timeRange = timeRange
        if (timeRange == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(timeRange)
        }
        val dataPermissionDayMap = dataPermissionDayMap
        if (dataPermissionDayMap == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(dataPermissionDayMap)
        }
        // isolateType is written last, so the constructor's final read must stay isolateType.
        val isolateType = isolateType
        if (isolateType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(isolateType)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DataPermission> {
        override fun createFromParcel(parcel: Parcel): DataPermission {
            return DataPermission(parcel)
        }

        override fun newArray(size: Int): Array<DataPermission?> {
            return arrayOfNulls(size)
        }
    }
}
