/*
 * Carries a store's balance for reconciliation and implements Parcelable. CREATOR rebuilds each
 * instance through the Parcel constructor, which must read storeName, storeId, then the null flag
 * and the amount in exactly the order writeToParcel writes them.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 对账余额
 */
data class ClientAccount(var storeName: String? = "", var storeId: String? = "", var amount: Double? = 0.0): Parcelable {

    /**
     * A flag of 0 means no double was written, so amount comes back null instead of the
     * constructor reading past the field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readDouble()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(storeName)
        parcel.writeString(storeId)
        // 先写是否为空的标记，再写数值
        val amount = amount
        if (amount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(amount)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ClientAccount> {
        override fun createFromParcel(parcel: Parcel): ClientAccount {
            return ClientAccount(parcel)
        }

        override fun newArray(size: Int): Array<ClientAccount?> {
            return arrayOfNulls(size)
        }
    }
}
