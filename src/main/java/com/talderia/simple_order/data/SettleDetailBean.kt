/*
 * Holds settlement data for an order (an id and four nullable lists) and converts it to and from
 * an Android Parcel. writeToParcel writes the id, then each list in a fixed order: selections,
 * settleWays, stores, defaultSettleWay. createFromParcel reads them back in that same order, so
 * any change to one method must be made in the other too. SettleTypeBean items are written inline
 * by their own writeToParcel and read through SettleTypeBean.CREATOR. ShopBean items go through
 * writeParcelable and readParcelable.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable
import com.talderia.core.data.ShopBean

data class SettleDetailBean(
    var id: String? = "",
    var selections: ArrayList<SettleTypeBean>? = null,//提货方式
    var settleWays: ArrayList<SettleTypeBean>? = null,//结算方式
    var stores: ArrayList<ShopBean>? = null,//门店
    var defaultSettleWay: ArrayList<SettleTypeBean>? = null//默认的结算方式
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // Each list is written as a presence flag, then its size and items. A null list writes
        // only 0, but an empty list writes 1 and then size 0, so null and empty stay distinct
        // after a round trip.
        if (selections == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(selections!!.size)
            selections!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (settleWays == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(settleWays!!.size)
            settleWays!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (stores == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(stores!!.size)
            stores!!.forEach {
                // writeParcelable also records the item's class name, which is why the reader uses
                // readParcelable with a class loader instead of calling a CREATOR directly.
                parcel.writeParcelable(it, flags)
            }
        }
        if (defaultSettleWay == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(defaultSettleWay!!.size)
            defaultSettleWay!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
    }

    class Creator : Parcelable.Creator<SettleDetailBean> {
        override fun createFromParcel(parcel: Parcel): SettleDetailBean {
            var id = parcel.readString()
            var selections: ArrayList<SettleTypeBean>? = null
            var settleWays: ArrayList<SettleTypeBean>? = null
            var stores: ArrayList<ShopBean>? = null
            var defaultSettleWay: ArrayList<SettleTypeBean>? = null
            // The flags and sizes must be read in exactly the order they were written; one skipped
            // read shifts every later value.
            if (parcel.readInt() != 0){
                selections = ArrayList<SettleTypeBean>()
                // The range is built once, so the size is read a single time before the loop; a
                // written size of 2 reads exactly two items.
                for (i in 0 until parcel.readInt()) {
                    selections!!.add(SettleTypeBean.CREATOR.createFromParcel(parcel))
                }
            }
            if (parcel.readInt() != 0){
                settleWays = ArrayList<SettleTypeBean>()
                for (i in 0 until parcel.readInt()) {
                    settleWays.add(SettleTypeBean.CREATOR.createFromParcel(parcel))
                }
            }
            if (parcel.readInt() != 0){
                stores = ArrayList<ShopBean>()
                for (i in 0 until parcel.readInt()) {
                    stores.add(parcel.readParcelable(SettleDetailBean::class.java.classLoader))
                }
            }
            if (parcel.readInt() != 0){
                defaultSettleWay = ArrayList<SettleTypeBean>()
                for (i in 0 until parcel.readInt()) {
                    defaultSettleWay.add(SettleTypeBean.CREATOR.createFromParcel(parcel))
                }
            }
            return SettleDetailBean(id,selections,settleWays,stores,defaultSettleWay)
        }

        override fun newArray(size: Int): Array<SettleDetailBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SettleDetailBean> = Creator()
    }

}
