/*
 * Parcelable activity entry for one goods item: ids, message, amount and end time as strings, plus
 * nullable checked and enabled flags.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ActivityGoodsBean(
    var goodsId: String? = null,
    var activityId: String? = null,
    var activityMessage: String? = null,
    var activityAmount: String? = null,
    var endDateTime: String? = null,
    var isChecked: Boolean? = null,
    var isEnable: Boolean? = null
) : Parcelable
