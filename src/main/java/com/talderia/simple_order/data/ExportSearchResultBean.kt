package com.talderia.simple_order.data

import java.io.Serializable

/**
 *
 * 搜索返回
 */
data class ExportSearchResultBean (
    var records: List<ExportRecordBean>? = null,
    var total: Int? = 0,
) : Serializable
