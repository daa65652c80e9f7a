package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A batch change of goods: which goods (listed or all but the excluded) and what to change. */
@Parcelize
data class BatchUpdateForm(
    var operateType: String? = null,
    var checkAll: Boolean? = null,
    var enable: Int? = null,
    var goodsIdList: List<String>? = null,
    var excludeGoodsIdList: List<String>? = null,
    var searchParam: String? = null,
    var selectSize: String? = null,
    var costPrice: String? = null,
    var updatePriceTypeAo: PriceTypeItem? = null
) : Parcelable
