/*
 * Describes a supplier as a SimpleComeAndGoDataBean subtype with nullable fields. fromSupplierBean
 * converts a SupplierBean by turning it into JSON and parsing that JSON into this class, so values
 * carry over by JSON property name.
 */
package com.talderia.simple_order.data

import com.peltafen.common.utils.JSONUtil
import com.talderia.core.data.SupplierBean

class SimpleSupplierDataBean(
    var accountName: String? = "",
    var address: String? = "",
    var balanceTotal: String? = "",
    var bankAccount: String? = "",
    var id: String? = "",
    var isEnable: Boolean? = false,
    var latelyBuyTime: String? = "",
    var name: String? = "",
    var openBank: String? = "",
    var phone: String? = "",
    var purchaseAmount: String? = "",
    var tenantId: String? = "",
) : SimpleComeAndGoDataBean() {

    companion object {
        @JvmStatic
        fun fromSupplierBean(supplierBean: SupplierBean): SimpleSupplierDataBean {
            return JSONUtil.parseModel(JSONUtil.objectToJson(supplierBean), SimpleSupplierDataBean::class.java)
        }
    }

}
