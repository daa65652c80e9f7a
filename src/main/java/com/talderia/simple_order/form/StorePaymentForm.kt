package com.talderia.simple_order.form

/**
 * Search parameters of the shop income and expense list.
 */
data class StorePaymentForm(
    var pageNo: Int = 1,
    var storeId: String? = null,
    var startTime: String? = null,
    var endTime: String? = null,
    var orderStatus: String? = null,
    var searchParam: String? = null,
    var settleWayId: String? = null,
    var type: String? = null,
    var id: String? = null,
)
