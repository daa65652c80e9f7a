/*
 * Holds the paging and filter values of an order list search: pageNo starts at 1 with 20 rows a
 * page, and every filter stays null until set.
 */
package com.talderia.simple_order.data

import com.google.gson.annotations.SerializedName

/**
 * Search parameters of the sales and purchase order lists.
 */
class SimpleOrderListSearch {
    var pageNo: Int = 1
    var pageSize: Int = 20
    var startTime: String? = null
    var endTime: String? = null
    var orderStatus: String? = null
    var purchaseStatus: String? = null
    var customerId: String? = null
    var supplierId: String? = null
    var searchParam: String? = null
    var settleStatus: String? = null
    var orderBalance: String? = null
    var settleWayId: String? = null
    var hasHxRecord: Int? = null
    var employeeId: String? = null
    var printFlag: String? = null
    var share: String? = null
    var id: String? = null

    /**
     * Gson writes fields, and isEdit below has no backing field, so this field alone carries the
     * JSON key "isEdit".
     */
    @SerializedName("isEdit")
    var edit: String? = null

    val isEdit: String?
        get() = edit
}
