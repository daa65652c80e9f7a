package com.talderia.simple_order.data

/**
 * 简易进销存 客户
 */
class SimpleCustomerDataBean(
    var address: String? = "",
    var amount: Double? = null,
    var balanceTotal: String? = null,
    var creatorId: String? = "",
    var editorId: String? = "",
    var gmtCreate: String? = "",
    var gmtModified: String? = "",
    var id: String? = "",
    var isDeleted: Boolean? = null,
    var isEnable: Boolean? = null,
    var latelyBuyTime: String? = "",
    var name: String? = "",
    var phone: String? = "",
    var tenantId: String? = null,
    var terminalSource: String? = "",
    var version: String? = null,
):SimpleComeAndGoDataBean()
