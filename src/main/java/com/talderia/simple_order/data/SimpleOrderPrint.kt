/*
 * Carries an order, its shop and a short link together as one Parcelable value. writeToParcel
 * writes the three fields in a fixed order, and CREATOR reads them back in that same order to
 * rebuild the object, so the two sides must always change together.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable
import com.talderia.core.data.ShopBean
import com.talderia.core.data.SimpleOrderBean

data class SimpleOrderPrint(
    var orderVo: SimpleOrderBean? = null,
    var storeVo: ShopBean? = null,
    var shortUrl: String? = null) : Parcelable{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(orderVo, flags)
        parcel.writeParcelable(storeVo, flags)
        parcel.writeString(shortUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SimpleOrderPrint> = object : Parcelable.Creator<SimpleOrderPrint> {
            override fun createFromParcel(parcel: Parcel): SimpleOrderPrint {
                // Arguments follow the write order in writeToParcel (order, shop, link);
                // reordering either side would misassign or break the fields read back.
                return SimpleOrderPrint(
                    parcel.readParcelable(SimpleOrderPrint::class.java.classLoader),
                    parcel.readParcelable(SimpleOrderPrint::class.java.classLoader),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<SimpleOrderPrint?> {
                return arrayOfNulls(size)
            }
        }
    }
}
