package com.talderia.getui.service.bean

/** 一条拍小票入库记录：识别状态（0/3/5 识别中，1 未入库，2 已入库，4 识别失败）、数量和金额 */
data class ScanRecordBean(
    var gmtCreate: String? = null,
    var status: String? = null,
    var num: String? = null,
    var purchaseNum: String? = null,
    var refundNum: String? = null,
    var amount: String? = null
)
