/*
 * Collects the filter choices for a stock list query in one mutable holder, whose defaults apply
 * for any value the caller does not set.
 */
package com.talderia.core.data

import java.util.ArrayList

/**
 * Defaults are isEnable 1, isUpper "1" and status -1, and every id filter starts null.
 */
data class StorehouseSearch(
    var selectClassify: ArrayList<String> = ArrayList(),
    var selectSuppliers: ArrayList<String>? = ArrayList(),
    var isEnable: Int? = 1,
    var isUpper: String? = "1",
    var status: Int? = -1,
    //季节
    var seasonId: String? = null,
    //库存等级默认不传
    var stockStatus: String? = null,
    //颜色id
    var colorId: String? = null,
    //尺码id
    var sizeId: String? = null,
    //年份
    var yearId: String? = null,
    //单位
    var unitId: String? = null,
    //品牌
    var brandId: String? = null,

    // 库存提醒
    var stockRemind: Int? = null,
)
