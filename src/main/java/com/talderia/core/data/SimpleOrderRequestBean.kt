/*
 * Defines an order request model that Gson can read from JSON, where two properties also accept an
 * alternate JSON name, and that Android can pass between components as a Parcelable. writeToParcel
 * flattens every property in constructor order, and CREATOR.createFromParcel rebuilds the object
 * by reading the same values back in the same sequence, as positional constructor arguments. Each
 * nullable list and the nullable Int is preceded by a 0/1 presence flag, and lists then carry
 * their size. Nested beans are handled by their own writeToParcel and CREATOR. Adding, removing or
 * reordering a property needs the same change in both methods, or every later read is misaligned.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.LinkedHashMap

/**
 * Simple Order 请求模型
 */
data class SimpleOrderRequestBean(
    // 基础信息
    var address: String? = null,
    var remark: String? = null,
    var generationRemark: String? = null,
    var storeId: String? = null,

    // 客户 / 供应商 / 员工
    var customerId: String? = null,
    var customerName: String? = null,
    var customerPhone: String? = null,
    var supplierId: String? = null,
    @SerializedName(value = "supplier", alternate = ["supplierName"])
    var supplier: String? = null,
    var employeeId: String? = null,
    var employeeName: String? = null,

    // 单据标识
    var id: String? = null,
    var hangupOrderId: String? = null,

    // 核销与金额
    var hxOrderList: List<Map<String, Any>>? = null,
    var hxUnclearList: List<Map<String, Any>>? = null,
    var smallChangeAmount: String? = null,
    var receivableAmount: String? = null,  //应收金额

    // 状态
    var orderStatus: String? = null,
    var purchaseStatus: String? = null,

    //商品明细
    var orderDetailList: ArrayList<OrderProductBean>? = null,
    //采购
    var addPurchaseGoodsList: ArrayList<OrderProductBean>? = null,

    // 订单费用明细
    @SerializedName(
        value = "orderChargeDetailList",
        alternate = ["purchaseChargeDetailVOS"]
    )
    var orderChargeDetailList: ArrayList<OrderChargeItem>? = null,

    // 采购费用明细
    var purchaseChargeDetailAoList: ArrayList<OrderChargeItem>? = null,

    //OtherAmount
    var otherAmount: String? = null,
    var otherAmountRemark: String? = null,

    // 时间与版本
    var gmtCreate: String? = null,
    var version: String? = null,

    // 扫描
    var uniqueKey: String? = null,
    var scanRecordId: String? = null,

    // 图片
    var orderImageLinkDTOList: List<OrderImageLinkDTO>? = null,

    //出入库
    var isOutbound: Int? = null
) : Parcelable {

    // Strings are written directly because writeString accepts null. The order of these writes is
    // the wire format and must mirror the argument order in createFromParcel.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeString(remark)
        parcel.writeString(generationRemark)
        parcel.writeString(storeId)
        parcel.writeString(customerId)
        parcel.writeString(customerName)
        parcel.writeString(customerPhone)
        parcel.writeString(supplierId)
        parcel.writeString(supplier)
        parcel.writeString(employeeId)
        parcel.writeString(employeeName)
        parcel.writeString(id)
        parcel.writeString(hangupOrderId)
        // 列表前写入 0/1 标记是否为 null，再写入大小与各项
        val hxOrderList = this.hxOrderList
        if (hxOrderList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(hxOrderList.size)
            // Each map is written as its entry count followed by key/value pairs. For example,
            // [{"a": 1}] produces flag 1, list size 1, map size 1, key "a", then the value 1
            // tagged by writeValue. Values must therefore be types that Parcel.writeValue can
            // write.
            for (map in hxOrderList) {
                parcel.writeInt(map.size)
                for ((key, value) in map) {
                    parcel.writeString(key)
                    parcel.writeValue(value)
                }
            }
        }
        // This uses the same layout as hxOrderList, and the two read blocks in createFromParcel
        // depend on that.
        val hxUnclearList = this.hxUnclearList
        if (hxUnclearList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(hxUnclearList.size)
            for (map in hxUnclearList) {
                parcel.writeInt(map.size)
                for ((key, value) in map) {
                    parcel.writeString(key)
                    parcel.writeValue(value)
                }
            }
        }
        parcel.writeString(smallChangeAmount)
        parcel.writeString(receivableAmount)
        parcel.writeString(orderStatus)
        parcel.writeString(purchaseStatus)
        // Elements have no per-item null flag. Each one is written by the bean's own
        // writeToParcel, so the reader must consume exactly size beans through
        // OrderProductBean.CREATOR.
        val orderDetailList = this.orderDetailList
        if (orderDetailList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(orderDetailList.size)
            for (bean in orderDetailList) {
                bean.writeToParcel(parcel, flags)
            }
        }
        val addPurchaseGoodsList = this.addPurchaseGoodsList
        if (addPurchaseGoodsList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(addPurchaseGoodsList.size)
            for (bean in addPurchaseGoodsList) {
                bean.writeToParcel(parcel, flags)
            }
        }
        // The two charge lists use OrderChargeItem's writer. The read side must call the matching
        // CREATOR at the same position, or the stream shifts for every later field.
        val orderChargeDetailList = this.orderChargeDetailList
        if (orderChargeDetailList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(orderChargeDetailList.size)
            for (item in orderChargeDetailList) {
                item.writeToParcel(parcel, flags)
            }
        }
        val purchaseChargeDetailAoList = this.purchaseChargeDetailAoList
        if (purchaseChargeDetailAoList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(purchaseChargeDetailAoList.size)
            for (item in purchaseChargeDetailAoList) {
                item.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(otherAmount)
        parcel.writeString(otherAmountRemark)
        parcel.writeString(gmtCreate)
        parcel.writeString(version)
        parcel.writeString(uniqueKey)
        parcel.writeString(scanRecordId)
        // The image DTOs come last among the lists. Each DTO writes itself, and
        // OrderImageLinkDTO.CREATOR reads it back.
        val orderImageLinkDTOList = this.orderImageLinkDTOList
        if (orderImageLinkDTOList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(orderImageLinkDTOList.size)
            for (dto in orderImageLinkDTOList) {
                dto.writeToParcel(parcel, flags)
            }
        }
        // A null isOutbound writes a single 0, while 3 writes 1 and then 3. Because the flag is
        // separate from the value, a real value of 0 still round-trips as 0 rather than null.
        val isOutbound = this.isOutbound
        if (isOutbound == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(isOutbound)
        }
    }

    // Returning 0 marks no special contents, such as file descriptors, in the flattened object.
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SimpleOrderRequestBean> {
        /**
         * The suppression covers the casts of rebuilt lists of LinkedHashMap<String?, Any?> to
         * List<Map<String, Any>>. Because of generic erasure, these casts are not checked at
         * runtime.
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): SimpleOrderRequestBean {
            // Arguments are positional, so their order must follow the data class parameter order
            // and the write order. The thirteen leading readString calls fill address through
            // hangupOrderId.
            return SimpleOrderRequestBean(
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
                parcel.readInt().takeIf { it != 0 }?.let {
                    // This runs only after a nonzero flag. A 0 flag leaves the property null
                    // without reading a size.
                    val size = parcel.readInt()
                    MutableList(size) {
                        val mapSize = parcel.readInt()
                        // LinkedHashMap keeps entries in the order they were written. mapSize
                        // serves only as the initial capacity.
                        val map = LinkedHashMap<String?, Any?>(mapSize)
                        repeat(mapSize) {
                            // readValue resolves any Parcelable or Serializable value that
                            // writeValue stored, using this class's loader.
                            map[parcel.readString()] =
                                parcel.readValue(SimpleOrderRequestBean::class.java.classLoader)
                        }
                        map
                    } as List<Map<String, Any>>
                },
                parcel.readInt().takeIf { it != 0 }?.let {
                    val size = parcel.readInt()
                    MutableList(size) {
                        val mapSize = parcel.readInt()
                        val map = LinkedHashMap<String?, Any?>(mapSize)
                        repeat(mapSize) {
                            map[parcel.readString()] =
                                parcel.readValue(SimpleOrderRequestBean::class.java.classLoader)
                        }
                        map
                    } as List<Map<String, Any>>
                },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().takeIf { it != 0 }?.let {
                    // This mirrors the orderDetailList write. The size is read first, then that
                    // many beans are created in sequence from the same parcel.
                    val size = parcel.readInt()
                    ArrayList<OrderProductBean>(size).apply {
                        repeat(size) { add(OrderProductBean.CREATOR.createFromParcel(parcel)) }
                    }
                },
                parcel.readInt().takeIf { it != 0 }?.let {
                    // addPurchaseGoodsList is read here, in the same position where it was
                    // written, right after orderDetailList.
                    val size = parcel.readInt()
                    ArrayList<OrderProductBean>(size).apply {
                        repeat(size) { add(OrderProductBean.CREATOR.createFromParcel(parcel)) }
                    }
                },
                parcel.readInt().takeIf { it != 0 }?.let {
                    // orderChargeDetailList is read before purchaseChargeDetailAoList, matching
                    // the write order.
                    val size = parcel.readInt()
                    ArrayList<OrderChargeItem>(size).apply {
                        repeat(size) { add(OrderChargeItem.CREATOR.createFromParcel(parcel)) }
                    }
                },
                parcel.readInt().takeIf { it != 0 }?.let {
                    val size = parcel.readInt()
                    ArrayList<OrderChargeItem>(size).apply {
                        repeat(size) { add(OrderChargeItem.CREATOR.createFromParcel(parcel)) }
                    }
                },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().takeIf { it != 0 }?.let {
                    // Images are rebuilt into an ArrayList even though the property is declared as
                    // a List.
                    val size = parcel.readInt()
                    ArrayList<OrderImageLinkDTO>(size).apply {
                        repeat(size) { add(OrderImageLinkDTO.CREATOR.createFromParcel(parcel)) }
                    }
                },
                parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() }
            )
        }

        /**
         * Used by the Parcelable framework to allocate typed arrays. The array starts filled with
         * nulls.
         */
        override fun newArray(size: Int): Array<SimpleOrderRequestBean?> {
            return arrayOfNulls(size)
        }
    }
}
