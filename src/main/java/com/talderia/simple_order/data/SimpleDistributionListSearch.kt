package com.talderia.simple_order.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * @Description: 简单配货列表搜索参数
 */
@Parcelize
data class SimpleDistributionListSearch(
    var pageNo: Int = 1,
    var pageSize: Int = 15,
    var id: String? = null,
    var startTime: String? = null,
    var endTime: String? = null,
    var startOutboundTime: String? = null,
    var endOutboundTime: String? = null,
    var outboundStatusList: ArrayList<String>? = null,
    var orderStatus: String? = null,
    var settleStatus: String? = null,
    var orderBalance: String? = null,
    var printFlag: String? = null,
    var isShare: String? = null,
    var isEdit: String? = null,
    var searchParam: String? = null,
): Parcelable
