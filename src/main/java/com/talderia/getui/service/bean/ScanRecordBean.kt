package com.talderia.getui.service.bean

/**
 * One scan record: a scanned receipt, its recognition status and the counted goods.
 */
data class ScanRecordBean(
    var gmtCreate: String? = null,
    var status: String? = null,
    var num: String? = null,
    var purchaseNum: String? = null,
    var refundNum: String? = null,
    var amount: String? = null,
)
