package com.talderia.simple_order.data

import java.io.Serializable

/**
 *
 * 记录对象
 */
data class ExportRecordBean  (
    var id: Long? = null,
    var gmtCreate: String? = null,
    var exportName: String? = null,
    var status: Int? = null,
    var creatorName: String? = null,
    var exportUrl: String? = null,
    var previewUrl: String? = null,
    var exportType: Int? = null,
    var exportParam: String? = null,
    var isShowPurchase:Boolean? = false,
) : Serializable
