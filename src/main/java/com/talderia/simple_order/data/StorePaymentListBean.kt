/*
 * Holds one store payment record with every field nullable and defaulting to null, so any subset
 * can be filled in; it is serializable and acts as a list row.
 */
package com.talderia.simple_order.data

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.talderia.core.data.OrderChargeItem

import java.io.Serializable

class StorePaymentListBean(
        var amount: String? = null,
        var employeeId: String? = null,
        var employeeName: String? = null,
        var employeeNo: String? = null,
        var employeePhone: String? = null,
        var gmtCreate: String? = null,
        var id: String? = null,
        var orderChargeDetailList: MutableList<OrderChargeItem>? = null,
        var orderNo: String? = null,
        var orderStatus: String? = null,
        var paymentTypeId: String? = null,
        var paymentTypeName: String? = null,
        var remark: String? = null,
        var storeId: String? = null,
        var storeName: String? = null,
        var type: String? = null
) : MultiItemEntity, Serializable {
    /**
     * Type 2 marks a payment row, while TimeTitle returns 1 for the headings that expand to hold
     * these records, letting a multi-type adapter tell them apart.
     */
    override fun getItemType(): Int {
        return 2
    }
}
