/*
 * Holds one integral use rule, with defaults of 0, false and null, and passes it between Android
 * components as a Parcel. Each nullable Int or Boolean travels as a presence flag, followed by its
 * value only when present. The strings come after them in a fixed order.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class IntegralUseRuleBean(
    var expireType: Int? = 0,
    var isEdit: Boolean? = false,
    var isEnable: Boolean? = false,
    var isShare: Boolean? = false,
    var resetDate: String? = null,
    var useRate: String? = null,
    var useRuleId: String? = null,
    var useCondition: String? = null,
) : Parcelable {
    /**
     * takeIf tests the flag and not the value, so a written expireType of 0 comes back as 0 rather
     * than null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() }, // expireType
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 }, // isEdit
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 }, // isEnable
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 }, // isShare
        parcel.readString(), // resetDate
        parcel.readString(), // useRate
        parcel.readString(), // useRuleId
        parcel.readString() // useCondition
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(expireType?.let { 1 } ?: 0) // 标记是否有值
        expireType?.let { parcel.writeInt(it) }

        parcel.writeInt(isEdit?.let { 1 } ?: 0) // 标记是否有值
        isEdit?.let { parcel.writeInt(if (it) 1 else 0) }

        parcel.writeInt(isEnable?.let { 1 } ?: 0) // 标记是否有值
        isEnable?.let { parcel.writeInt(if (it) 1 else 0) }

        parcel.writeInt(isShare?.let { 1 } ?: 0) // 标记是否有值
        isShare?.let { parcel.writeInt(if (it) 1 else 0) }

        // The strings must stay in this order for the parcel constructor to read them back.
        parcel.writeString(resetDate)
        parcel.writeString(useRate)
        parcel.writeString(useRuleId)
        parcel.writeString(useCondition)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes it the static CREATOR field that Android expects.
     */
    companion object CREATOR : Parcelable.Creator<IntegralUseRuleBean> {
        override fun createFromParcel(parcel: Parcel): IntegralUseRuleBean {
            return IntegralUseRuleBean(parcel)
        }

        override fun newArray(size: Int): Array<IntegralUseRuleBean?> {
            return arrayOfNulls(size)
        }
    }
}
