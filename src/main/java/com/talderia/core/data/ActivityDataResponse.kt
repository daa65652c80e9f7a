/*
 * Parcelable response pairing an activity amount, kept as a string, with a nullable list of
 * per-goods activity entries.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import java.util.ArrayList

@Parcelize
data class ActivityDataResponse(
    var activityAmount: String? = null,
    var orderActivityBodyVOList: ArrayList<ActivityGoodsBean>? = null
) : Parcelable
