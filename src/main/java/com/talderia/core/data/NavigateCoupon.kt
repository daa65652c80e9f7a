/*
 * Packs a record of nullable list, text, flag and number fields into an Android Parcel and
 * rebuilds it from one. The writeToParcel method and Creator.createFromParcel must walk the fields
 * in the same order, because a Parcel holds no field names, only a stream of values. Each nullable
 * scalar or list without built-in null handling goes out as an int presence flag, 0 for null or 1
 * for present, followed by its value.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

data class NavigateCoupon(
    var couponStoreDTO: ArrayList<String>? = null,
    var couponGoodsDTOList: ArrayList<ProductBeanNew>? = null,
    var beginDatetime: String? = null,
    var endDatetime: String? = null,
    var id: String? = null,
    var type: String? = null,
    var onSale: Boolean? = null,
    var activityCustomerType: Int? = null,
    var customerTypeIds: List<Long>? = null,
    var activityGoodsType: Int? = null,
    var activityStoreType: Int? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NavigateCoupon> = Creator()
    }

    class Creator : Parcelable.Creator<NavigateCoupon> {
        override fun createFromParcel(parcel: Parcel): NavigateCoupon {
            // Arguments are read in the exact order writeToParcel wrote them; moving one field
            // shifts every value read after it.
            return NavigateCoupon(
                couponStoreDTO = parcel.createStringArrayList(),
                // couponGoodsDTOList
                couponGoodsDTOList = if (parcel.readInt() == 0) {
                    null
                } else {
                    val size = parcel.readInt()
                    ArrayList<ProductBeanNew>(size).apply {
                        for (i in 0 until size) {
                            add(ProductBeanNew.CREATOR.createFromParcel(parcel))
                        }
                    }
                },
                beginDatetime = parcel.readString(),
                endDatetime = parcel.readString(),
                id = parcel.readString(),
                type = parcel.readString(),
                onSale = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                activityCustomerType = if (parcel.readInt() == 0) null else parcel.readInt(),
                customerTypeIds = if (parcel.readInt() == 0) null else parcel.run {
                    val size = readInt()
                    ArrayList<Long>(size).apply {
                        repeat(size) {
                            add(readLong())
                        }
                    }
                },
                activityGoodsType = if (parcel.readInt() == 0) null else parcel.readInt(),
                activityStoreType = if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        /**
         * Gives the framework an empty typed array when it unparcels arrays of this class.
         */
        override fun newArray(size: Int): Array<NavigateCoupon?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Zero reports no special contents, such as file descriptors, among the written fields.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with (parcel) {
            // writeStringList encodes null by itself, so no presence flag precedes it.
            // createStringArrayList reads it back.
            writeStringList(couponStoreDTO)
            // couponGoodsDTOList
            if (couponGoodsDTOList == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(couponGoodsDTOList!!.size)
                // Each product is written inline with the same flags, right after the count.
                for (pbn in couponGoodsDTOList!!) {
                    pbn.writeToParcel(parcel, flags)
                }
            }
            writeString(beginDatetime)
            writeString(endDatetime)
            writeString(id)
            writeString(type)
            if (onSale == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (onSale!!) 1 else 0)
            }
            if (activityCustomerType == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(activityCustomerType!!)
            }
            if (customerTypeIds == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // Writes the size and then each id as a long. For example, ids [5, 9] become the
                // ints 1 and 2, then the longs 5 and 9.
                customerTypeIds!!.run {
                    writeInt(size)
                    for (e in this) {
                        writeLong(e)
                    }
                }

            }
            if (activityGoodsType == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(activityGoodsType!!)
            }
            if (activityStoreType == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(activityStoreType!!)
            }
        }
    }
}
