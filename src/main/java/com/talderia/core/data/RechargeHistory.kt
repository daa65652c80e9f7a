/*
 * A data holder of string fields, nullable numbers, lists and a map that Gson can fill from JSON
 * and that Android can pass between components as a Parcelable. writeToParcel writes every field
 * in one fixed sequence, and createFromParcel reads them back in exactly that sequence before
 * calling the constructor positionally. A change to one side's order, or a field added on one side
 * only, shifts every later read. Nullable lists, Ints, the Boolean and the map are written as a
 * 0/1 presence flag first, and collections then carry a size.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The constructor parameter order is the order createFromParcel passes its arguments in, so it
 * must stay in step with that call. The name parameter is filled by Gson from either the "name" or
 * the "customerName" JSON key.
 */
data class RechargeHistory(
    var balance: String? = "",//余额
    var integralBalance: String? = "",
    var customerId: String? = "",//会员ID
    @SerializedName(value = "name",alternate = ["customerName"]) var name: String? = "",//会员姓名
    var printDesc: String? = "",//打印描述
    var phone: String? = "",
    var sourceNo: String? = "",
    var tradeNo: String? = null,//交易单号
    var address: String? = "",
    var storePhone: String? = "",
    var contactPerson: String? = "",
    var payee: String? = "",
    var bank: String? = "",
    var account: String? = "",
    var area: String? = "",
    var city: String? = "",
    var province: String? = "",
    var creatorString: String? = null,
    var couponNumString: String? = null,
    var storeQrcodeDTOList:ArrayList<ShopCodeBean>? = ArrayList(),
    var printStoreQrCodeVos:ArrayList<ArrayList<ShopCodeBean>>?=ArrayList(),
    var paymentAmount: String? = "",//收款
    var amount: String? = "",
    var giftAmount: String? = "",
    var employeeName: String? = "",//员工姓名
    var id: String? = "",
    var sourceId: String? = "",
    var sourceType: Int? = null,
    var paymentInfo: String? = "",
    var isEnable: Boolean? = false,
    var produceIntegral: String? = "",
    var reason: String? = "",
    var sourceCreateTime: String? = "",//添加时间
    var storeId: String? = "",//门店ID
    var storeName: String? = "",
    var hsqAmount: String? = null,
    var orderChargeDetailDTOList: ArrayList<OrderChargeItem>?=null,
    var couponNum: Int?=null,// 优惠券张数
    var couponInfoDTOS: ArrayList<SendCouponInfo>?=null,
    var printMap: HashMap<String, Any>? = null
) : Parcelable {
    // Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
    // when unparcelling this type.
    companion object CREATOR : Parcelable.Creator<RechargeHistory> {

        override fun createFromParcel(parcel: Parcel): RechargeHistory {
            // Each read here mirrors one write in writeToParcel at the same position, so the two
            // methods must be edited together.
            val balance = parcel.readString()
            val integralBalance = parcel.readString()
            val customerId = parcel.readString()
            val name = parcel.readString()
            val printDesc = parcel.readString()
            // This reads the slot written from phone, and it is passed back into the phone
            // parameter.
            val mobileNo = parcel.readString()
            val sourceNo = parcel.readString()
            val tradeNo = parcel.readString()
            val address = parcel.readString()
            val storePhone = parcel.readString()
            val contactPerson = parcel.readString()
            val payee = parcel.readString()
            val bank = parcel.readString()
            val account = parcel.readString()
            val area = parcel.readString()
            val city = parcel.readString()
            val province = parcel.readString()
            val creatorString = parcel.readString()
            val couponNumString = parcel.readString()
            var storeQrcodeDTOList: ArrayList<ShopCodeBean>? = null
            // A 0 flag restores null, which is not the same as an empty list. A 1 flag is followed
            // by the size and then each element. Elements are written without a class name, so
            // they can only be read back through ShopCodeBean.CREATOR.
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                storeQrcodeDTOList = ArrayList(size)
                for (i in 0 until size) {
                    storeQrcodeDTOList.add(ShopCodeBean.CREATOR.createFromParcel(parcel))
                }
            }

            // This is a list of lists: an outer size, then for each inner list its own size
            // followed by its elements. For example, [[a, b], []] is written as 1, 2, 2, a, b, 0,
            // and an inner list has no null flag.
            var printStoreQrCodeVos: ArrayList<ArrayList<ShopCodeBean>>? = null
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                printStoreQrCodeVos = ArrayList(size)
                for (i in 0 until size) {
                    val size1 = parcel.readInt()
                    val listss: ArrayList<ShopCodeBean> = ArrayList(size1)
                    for (x in 0 until size1) {
                        listss.add(ShopCodeBean.CREATOR.createFromParcel(parcel))
                    }
                    printStoreQrCodeVos.add(listss)
                }
            }

            val paymentAmount = parcel.readString()
            val amount = parcel.readString()
            val giftAmount = parcel.readString()
            val employeeName = parcel.readString()
            val id = parcel.readString()
            val sourceId = parcel.readString()
            // The flag is read first, and the value only when the flag is non-zero. For example, 5
            // is written as 1, 5 and null as a single 0.
            val sourceType = if (parcel.readInt() == 0) null else parcel.readInt()
            val paymentInfo = parcel.readString()
            // This takes two ints: a presence flag, then 1 for true or 0 for false. So false is 1,
            // 0 and null is just 0.
            val isEnable = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            val produceIntegral = parcel.readString()
            val reason = parcel.readString()
            val sourceCreateTime = parcel.readString()
            val storeId = parcel.readString()
            val storeName = parcel.readString()
            val hsqAmount = parcel.readString()

            var orderChargeDetailDTOList: ArrayList<OrderChargeItem>? = null
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                orderChargeDetailDTOList = ArrayList(size)
                for (i in 0 until size) {
                    orderChargeDetailDTOList.add(OrderChargeItem.CREATOR.createFromParcel(parcel))
                }
            }

            // This has the same flag-then-value layout as sourceType, matching the couponNum
            // write.
            val couponNum = if (parcel.readInt() == 0) null else parcel.readInt()

            var couponInfoDTOS: ArrayList<SendCouponInfo>? = null
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                couponInfoDTOS = ArrayList(size)
                for (i in 0 until size) {
                    couponInfoDTOS.add(SendCouponInfo.CREATOR.createFromParcel(parcel))
                }
            }

            // Each entry is a string key followed by a self-describing value, rebuilt into a new
            // HashMap, so the entry order in the parcel does not matter.
            var printMap: HashMap<String, Any>? = null
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                printMap = HashMap(size)
                for (i in 0 until size) {
                    val key = parcel.readString()
                    // This class's loader is used to resolve any Parcelable or Serializable
                    // classes that readValue meets inside a value.
                    val value = parcel.readValue(RechargeHistory::class.java.classLoader)
                    // keys and values are stored as read, nulls included
                    @Suppress("UNCHECKED_CAST")
                    (printMap as HashMap<String?, Any?>)[key] = value
                }
            }

            // The arguments are positional and must line up with the constructor's parameter
            // order.
            return RechargeHistory(
                balance,
                integralBalance,
                customerId,
                name,
                printDesc,
                mobileNo,
                sourceNo,
                tradeNo,
                address,
                storePhone,
                contactPerson,
                payee,
                bank,
                account,
                area,
                city,
                province,
                creatorString,
                couponNumString,
                storeQrcodeDTOList,
                printStoreQrCodeVos,
                paymentAmount,
                amount,
                giftAmount,
                employeeName,
                id,
                sourceId,
                sourceType,
                paymentInfo,
                isEnable,
                produceIntegral,
                reason,
                sourceCreateTime,
                storeId,
                storeName,
                hsqAmount,
                orderChargeDetailDTOList,
                couponNum,
                couponInfoDTOS,
                printMap
            )
        }

        /**
         * This returns an empty array of the requested length, as the Parcelable.Creator contract
         * requires for array unparcelling.
         */
        override fun newArray(size: Int): Array<RechargeHistory?> {
            return arrayOfNulls(size)
        }
    }

    // 0 means the parcel carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // The write order here defines the layout that createFromParcel reads. The flags argument is
    // passed unchanged to the nested items.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(balance)
        dest.writeString(integralBalance)
        dest.writeString(customerId)
        dest.writeString(name)
        dest.writeString(printDesc)
        // The phone value takes the slot that createFromParcel reads into mobileNo.
        dest.writeString(phone)
        dest.writeString(sourceNo)
        dest.writeString(tradeNo)
        dest.writeString(address)
        dest.writeString(storePhone)
        dest.writeString(contactPerson)
        dest.writeString(payee)
        dest.writeString(bank)
        dest.writeString(account)
        dest.writeString(area)
        dest.writeString(city)
        dest.writeString(province)
        dest.writeString(creatorString)
        dest.writeString(couponNumString)

        // The property is a mutable var, so Kotlin cannot smart-cast it after the null check, and
        // the !! calls below re-read it.
        if (storeQrcodeDTOList == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(storeQrcodeDTOList!!.size)
            for (item in storeQrcodeDTOList!!) {
                item.writeToParcel(dest, flags)
            }
        }

        if (printStoreQrCodeVos == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(printStoreQrCodeVos!!.size)
            for (item in printStoreQrCodeVos!!) {
                // Each inner list's size goes ahead of its elements with no null flag. An inner
                // null list therefore cannot be written.
                dest.writeInt(item.size)
                for (itemItem in item) {
                    itemItem.writeToParcel(dest, flags)
                }
            }
        }

        dest.writeString(paymentAmount)
        dest.writeString(amount)
        dest.writeString(giftAmount)
        dest.writeString(employeeName)
        dest.writeString(id)
        dest.writeString(sourceId)
        // A null value writes only the 0 flag, and a non-null value writes 1 followed by the
        // number.
        if (sourceType == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(sourceType!!)
        }
        dest.writeString(paymentInfo)

        // A non-null value is stored as flag 1 plus 1 or 0 for the Boolean.
        if (isEnable == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (isEnable!!) 1 else 0)
        }
        dest.writeString(produceIntegral)
        dest.writeString(reason)
        dest.writeString(sourceCreateTime)
        dest.writeString(storeId)
        dest.writeString(storeName)
        dest.writeString(hsqAmount)
        // This uses the same flag, size and items layout as storeQrcodeDTOList, read back through
        // OrderChargeItem.CREATOR.
        if (orderChargeDetailDTOList == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(orderChargeDetailDTOList!!.size)
            for (item in orderChargeDetailDTOList!!) {
                item.writeToParcel(dest, flags)
            }
        }

        // The layout is flag then value, read back by the couponNum line in createFromParcel.
        if (couponNum == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(couponNum as Int)
        }

        // This uses the flag, size and items layout, and its items are rebuilt with
        // SendCouponInfo.CREATOR.
        if (couponInfoDTOS == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(couponInfoDTOS!!.size)
            for (item in couponInfoDTOS!!) {
                item.writeToParcel(dest, flags)
            }
        }

        // Each value goes through Parcel.writeValue, so it must be of a type Parcel supports.
        // Otherwise writeValue throws a RuntimeException partway through the parcel.
        if (printMap == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(printMap!!.size)
            // Entries go out in the HashMap's iteration order, and the reader puts them into a new
            // HashMap, so that order is not kept or needed.
            for (item in printMap!!.entries) {
                dest.writeString(item.key)
                dest.writeValue(item.value)
            }
        }
    }
}
