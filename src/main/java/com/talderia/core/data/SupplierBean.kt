/*
 * Carries a supplier's account, contact and amount fields as nullable strings, plus two nullable
 * flags, and lets them travel through an Android Parcel. writeToParcel writes every field in
 * declaration order. The Parcel constructor, reached through CREATOR.createFromParcel, reads the
 * fields back in that same order. Adding, removing or reordering a field must therefore be
 * mirrored in both places, or every later field will read the wrong value.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 供应商实体类
 */

class SupplierBean(var accountName: String? = null,
                   var address: String? = null,
                   var balanceTotal: String? = null,
                   var bankAccount: String? = null,
                   var goodsKinds: String? = null, var id: String? = null,
                   var isEnable: Boolean? = null,
                   var latelyBuyTime: String? = null,
                   var name: String? = null,
                   var openBank: String? = null, var phone: String? = null,
                   var purchaseAmount: String? = null,
                   var purchaseCount: String? = null,
                   var purchaseFrequency: String? = null,
                   var tenantId: String? = null,
                   var initBalance: String? = null,
                   var initialDebtAmount: String? = null,
                   var initialBalanceAmount: String? = null,
                   var debtAmount: String? = null,
                   var balanceAmount: String? = null,
                   var initialAmountEditDisabled: Boolean? = false) : Parcelable {

    // Nullable booleans are stored as a presence flag followed by the value
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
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
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0)


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accountName)
        parcel.writeString(address)
        parcel.writeString(balanceTotal)
        parcel.writeString(bankAccount)
        parcel.writeString(goodsKinds)
        parcel.writeString(id)
        // isEnable is copied to a local because Kotlin cannot smart-cast a var property after a
        // null check. For example, null writes a single 0, while false writes 1 then 0. The
        // constructor reads the first int and reads a second one only when the first is non-zero.
        val enable = isEnable
        if (enable == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (enable) 1 else 0)
        }
        parcel.writeString(latelyBuyTime)
        parcel.writeString(name)
        parcel.writeString(openBank)
        parcel.writeString(phone)
        parcel.writeString(purchaseAmount)
        parcel.writeString(purchaseCount)
        parcel.writeString(purchaseFrequency)
        parcel.writeString(tenantId)
        parcel.writeString(initBalance)
        parcel.writeString(initialDebtAmount)
        parcel.writeString(initialBalanceAmount)
        parcel.writeString(debtAmount)
        parcel.writeString(balanceAmount)
        // This uses the same encoding as isEnable, and it must stay the last write because the
        // constructor reads it as its final argument.
        val editDisabled = initialAmountEditDisabled
        if (editDisabled == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (editDisabled) 1 else 0)
        }
    }

    /**
     * This returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up a static CREATOR field to rebuild
     * Parcelable objects.
     */
    companion object CREATOR : Parcelable.Creator<SupplierBean> {
        override fun createFromParcel(parcel: Parcel): SupplierBean {
            return SupplierBean(parcel)
        }

        /**
         * This returns an array of the requested size with every slot null, for the framework to
         * fill.
         */
        override fun newArray(size: Int): Array<SupplierBean?> {
            return arrayOfNulls(size)
        }
    }
}
