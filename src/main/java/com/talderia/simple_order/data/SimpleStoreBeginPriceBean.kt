/*
 * Holds a store's id, name, init balance and init debt, each amount with a Boolean flag, and moves
 * them through a Parcel. Nullable numbers and Booleans get a leading presence int, so CREATOR can
 * restore null apart from zero or false.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable

data class SimpleStoreBeginPriceBean(
    var storeId: String? = "",
    var storeName:String?="",
    var initBalance: Double? = 0.0,
    var initDebt: Double? = 0.0,
    var initBalanceStatus:Boolean? = false,
    var initDebtStatus:Boolean? = false) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(storeId)
        parcel.writeString(storeName)
        // Marker 0 means null and nothing follows, 1 means a value follows: initBalance = 12.5
        // writes 1 then 12.5, while null writes only 0.
        if (initBalance==null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeDouble(initBalance!!)
        }
        if (initDebt==null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeDouble(initDebt!!)
        }
        if (initBalanceStatus == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            // After the marker the Boolean is stored as an int, so true writes 1,1 and false
            // writes 1,0.
            parcel.writeInt(if (initBalanceStatus!!) 1 else 0)
        }
        if (initDebtStatus == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(if (initDebtStatus!!) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SimpleStoreBeginPriceBean> = object : Parcelable.Creator<SimpleStoreBeginPriceBean> {
            override fun createFromParcel(parcel: Parcel): SimpleStoreBeginPriceBean {
                // Reads run in the write order; each marker decides whether the next value is read
                // at all, so a mismatch would shift every later field.
                return SimpleStoreBeginPriceBean(
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt()==0) null else parcel.readDouble(),
                    if (parcel.readInt()==0) null else parcel.readDouble(),
                    if (parcel.readInt()==0) null else parcel.readInt()!=0,
                    if (parcel.readInt()==0) null else parcel.readInt()!=0)
            }

            override fun newArray(size: Int): Array<SimpleStoreBeginPriceBean?> {
                return arrayOfNulls(size)
            }
        }
    }
}
