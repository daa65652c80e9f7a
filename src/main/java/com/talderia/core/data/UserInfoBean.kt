/*
 * Holds a signed-in user's tenant, identity and token values and moves them through an Android
 * Parcel. writeToParcel emits eleven strings and then five nullable numeric or boolean fields.
 * CREATOR reads them back in exactly that order. Any field added, removed or reordered in one
 * method must change the same way in the other, or every later value shifts.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class UserInfoBean(
        var tenantId: String? = null,
        var headImg: String? = null,
        var tenantName: String? = null,
        var userId: String? = null,
        var auditStatus: String? = null,
        var employeeToken: String? = null,
        var userName: String? = null,
        var acctId: String? = null,
        var accountId: String? = null,
        var id: String? = null,
        var refreshToken: String? = null,
        var superEmployee: Boolean? = null,
        var tenantType: Int? = null,
        var userSource: Int? = 0,
        var remind: Boolean? = null,
        var simulateLogin: Boolean? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tenantId)
        parcel.writeString(headImg)
        parcel.writeString(tenantName)
        parcel.writeString(userId)
        parcel.writeString(auditStatus)
        parcel.writeString(employeeToken)
        parcel.writeString(userName)
        parcel.writeString(acctId)
        parcel.writeString(accountId)
        parcel.writeString(id)
        parcel.writeString(refreshToken)
        // Each nullable non-string field is written as a presence flag: 0 alone for null, or 1
        // followed by the value. For example, superEmployee = false writes 1 then 0, and null
        // writes just 0.
        if (superEmployee == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (superEmployee!!) 1 else 0)
        }
        if (tenantType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(tenantType!!)
        }
        // userSource defaults to 0 rather than null, so unless it is set to null it normally
        // writes 1 then its value.
        if (userSource == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(userSource!!)
        }
        if (remind == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (remind!!) 1 else 0)
        }
        if (simulateLogin == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (simulateLogin!!) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserInfoBean> {
        /**
         * Each flagged field reads its flag first and reads a second int only when the flag is
         * non-zero. For example, tenantType = 3 was written as 1, 3, so the flag 1 leads to
         * reading 3; a null field consumed only one int and nothing more.
         */
        override fun createFromParcel(parcel: Parcel): UserInfoBean {
            return UserInfoBean(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else (parcel.readInt() != 0),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0)
        }

        /**
         * Supplies the typed array the Parcelable contract needs when a parcel holds an array of
         * these objects. Its slots start as null.
         */
        override fun newArray(size: Int): Array<UserInfoBean?> {
            return arrayOfNulls(size)
        }
    }
}
