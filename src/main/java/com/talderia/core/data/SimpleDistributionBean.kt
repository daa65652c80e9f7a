/*
 * Holds one distribution order row, with its sale, delivery, outbound and goods details, and
 * passes it between Android components through a Parcel. The secondary constructor reads fields in
 * exactly the order writeToParcel writes them, and the CREATOR companion calls that constructor,
 * so adding, removing or reordering a field must change both sides together. Nullable Int and
 * Boolean fields travel as a presence int followed by the value, while Strings use Parcel's own
 * null handling. The goods list is written element by element through SimpleDistributionGoodsBean.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

/**
 * Every property is a nullable var in the primary constructor, so all of them, including isChecked
 * and isEdit, take part in equals, hashCode and copy.
 */
data class SimpleDistributionBean(
    var id: String? = null, // 派发单id
    var simpleOrderId: String? = null, // 普通销售单id
    var storeId: String? = null, // 门店id
    var orderNo: String? = null, // 订单号
    var orderStatus: String? = null, // 订单状态
    var settleStatus: Int? = null, // 结算状态
    var customerName: String? = null, // 客户姓名
    var customerPhone: String? = null, // 客户电话
    var employeeId: String? = null, // 填单人id
    var employeeNo: String? = null, // 填单人编号
    var employeeName: String? = null, // 填单人名称
    var employeePhone: String? = null, // 填单人电话
    var saleNum: String? = null, // 数量
    var refundNum: String? = null, // 退货数量
    var realAmount: String? = null, // 收货金额
    var gmtCreate: String? = null, // 单据创建时间
    var deliveryTime: String? = null, // 派单时间
    var deliveryEmployeeName: String? = null, // 配送员工名称
    var address: String? = null, // 地址
    var printTimes: Int? = null, // 普通销售单打印次数
    var deliveryPrintTimes: Int? = null, // 派单打印次数
    var shareCount: Int? = null, // 共享次数
    var remark: String? = null, // 普通销售单备注
    var generationRemark: String? = null,
    var outboundStatus: String? = null, // 配送单出库状态
    var outboundTime: String? = null, // 配送单出库时间
    var outboundEmployee: String? = null, // 配送单出库人
    var outboundEmployeeName: String? = null, // 出库人名称
    var deliveryRemark: String? = null, // 配送单备注
    var detailDTOList: ArrayList<SimpleDistributionGoodsBean>? = null, // 商品信息
    var goodsNum: String? = null, // 商品种类
    var isChecked: Boolean? = null,
    var tenantId: String? = null,
    var currentSaleNum: String? = null,
    var currentRefundNum: String? = null,
    var isEdit: Boolean? = null,
    var creatorName: String? = null
) : Parcelable {
    // Arguments are positional and follow the primary constructor's order. Each read consumes the
    // same bytes its matching write produced, so a single mismatch shifts every later field.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if(parcel.readInt() == 0) null else parcel.readInt(),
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
        if(parcel.readInt() == 0) null else parcel.readInt(),
        if(parcel.readInt() == 0) null else parcel.readInt(),
        if(parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if(parcel.readInt() == 0) null else {
            // The list is rebuilt only after a presence flag that is not 0, so a written empty
            // list reads back as an empty ArrayList, not null.
            val size = parcel.readInt()
            val detailDTOList = ArrayList<SimpleDistributionGoodsBean>(size)
            for(i in 0 until size) {
                // Each element is read by the goods bean's CREATOR, which must consume exactly the
                // bytes its writeToParcel wrote, or the fields after the list are misread.
                detailDTOList.add(SimpleDistributionGoodsBean.CREATOR.createFromParcel(parcel))
            }
            detailDTOList
        },
        parcel.readString(),
        if(parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if(parcel.readInt() == 0) null else parcel.readInt() != 0 || false,
        parcel.readString()
    )

    // Writes every field in the fixed order the Parcel constructor reads them, and nested goods
    // are written with the same flags.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(simpleOrderId)
        parcel.writeString(storeId)
        parcel.writeString(orderNo)
        parcel.writeString(orderStatus)
        // A null settleStatus writes only 0, while a value such as 3 writes 1 then 3, so the
        // reader knows whether a second int follows.
        if(settleStatus == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The !! is needed because Kotlin cannot smart-cast a mutable var property after a
            // null check.
            parcel.writeInt(settleStatus!!)
        }
        parcel.writeString(customerName)
        parcel.writeString(customerPhone)
        parcel.writeString(employeeId)
        parcel.writeString(employeeNo)
        parcel.writeString(employeeName)
        parcel.writeString(employeePhone)
        parcel.writeString(saleNum)
        parcel.writeString(refundNum)
        parcel.writeString(realAmount)
        parcel.writeString(gmtCreate)
        parcel.writeString(deliveryTime)
        parcel.writeString(deliveryEmployeeName)
        parcel.writeString(address)
        if(printTimes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(printTimes!!)
        }
        if(deliveryPrintTimes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(deliveryPrintTimes!!)
        }
        if(shareCount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(shareCount!!)
        }
        parcel.writeString(remark)
        parcel.writeString(generationRemark)
        parcel.writeString(outboundStatus)
        parcel.writeString(outboundTime)
        parcel.writeString(outboundEmployee)
        parcel.writeString(outboundEmployeeName)
        parcel.writeString(deliveryRemark)
        // Writes the presence flag, then the size, then each element, matching the three-step read
        // in the constructor.
        if(detailDTOList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(detailDTOList!!.size)
            for(goods in detailDTOList!!) {
                goods.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(goodsNum)
        // true writes 1,1; false writes 1,0; null writes a single 0.
        if(isChecked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if(isChecked!!) { 1 } else { 0 })
        }
        parcel.writeString(tenantId)
        parcel.writeString(currentSaleNum)
        parcel.writeString(currentRefundNum)
        if(isEdit == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if(isEdit!!) { 1 } else { 0 })
        }
        parcel.writeString(creatorName)
    }

    // Returns 0 because no field holds a file descriptor.
    override fun describeContents(): Int {
        return 0
    }

    // The companion is named CREATOR so that Android finds it as the static Parcelable.Creator
    // field when it unparcels this type.
    companion object CREATOR : Parcelable.Creator<SimpleDistributionBean> {
        override fun createFromParcel(parcel: Parcel): SimpleDistributionBean {
            return SimpleDistributionBean(parcel)
        }

        /**
         * The framework calls this to allocate typed arrays, and every entry starts as null.
         */
        override fun newArray(size: Int): Array<SimpleDistributionBean?> {
            return arrayOfNulls(size)
        }
    }
}
