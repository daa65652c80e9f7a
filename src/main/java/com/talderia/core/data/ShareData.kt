/*
 * Bundles a share type with at most one kind of order, deliver, recharge, warehouse, chain or
 * channel-settle detail, plus a noPay flag, and makes it parcelable. Each nullable field is
 * written as a 0/1 presence flag, followed by its value only when present. Nested beans write
 * themselves into the same parcel, and their CREATORs read them back in place. CREATOR must
 * consume exactly the ints and bytes written here, in the same order, or every later field is
 * misread.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 *
 * 用于分享订单，分享的时候，类型和数据要同时有
 */
data class ShareData(
    var type: Int?,
    var simpleData: SimpleOrderBean? = null,
    var orderDeliverData: OrderDeliverDetailBean? = null,
    var rechargeData: RechargeHistory? = null,
    var warehouseDetail: WarehouseOrderData? = null,
    var chainDetail: ChainDetailBean? = null,

    //商超渠道账单
    var chainSettle: ChannelSettleBean? = null,
    var noPay: Boolean? = false,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field sequence is type, simpleData, orderDeliverData, rechargeData, warehouseDetail,
     * chainDetail, chainSettle, noPay; createFromParcel depends on this exact order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        if (type == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(type!!)
        }
        if (simpleData == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The nested bean writes inline right after its flag, so its own read must consume
            // exactly what it wrote before the next flag is read.
            simpleData!!.writeToParcel(out, flags)
        }

        if (orderDeliverData == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            orderDeliverData!!.writeToParcel(out, flags)
        }
        if (rechargeData == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            rechargeData!!.writeToParcel(out, flags)
        }
        if (warehouseDetail == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            warehouseDetail!!.writeToParcel(out, flags)
        }
        if (chainDetail == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            chainDetail!!.writeToParcel(out, flags)
        }

        if (chainSettle == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            chainSettle!!.writeToParcel(out, flags)
        }

        // noPay has three states: null writes 0; true writes 1, 1; false writes 1, 0.
        if (noPay == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (noPay!!) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<ShareData> {
        /**
         * Arguments evaluate left to right, so each flag is read just before the value it guards,
         * mirroring writeToParcel; only type and simpleData set, for example, reads 1, type, 1,
         * bean, then six 0 flags.
         */
        override fun createFromParcel(parcel: Parcel): ShareData {
            return ShareData(
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    // Reading continues from the current parcel position, where the nested bean's
                    // data begins.
                    SimpleOrderBean.CREATOR.createFromParcel(parcel)
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    OrderDeliverDetailBean.CREATOR.createFromParcel(parcel)
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    RechargeHistory.CREATOR.createFromParcel(parcel)
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    WarehouseOrderData.CREATOR.createFromParcel(parcel)
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    ChainDetailBean.CREATOR.createFromParcel(parcel)
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    ChannelSettleBean.CREATOR.createFromParcel(parcel)
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    // The default of false does not apply here: a 0 flag restores noPay as null.
                    parcel.readInt() != 0
                },
            )
        }

        override fun newArray(size: Int): Array<ShareData?> {
            return arrayOfNulls(size)
        }
    }


}
