package com.talderia.simple_order.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One permission group of a role with how many of its permissions the role holds.
 */
@Parcelize
data class RoleStatistics(
    var code: String? = null,
    var name: String? = null,
    var simpleName: String? = null,
    var availableQuantity: Int? = null,
    var totalQuantity: Int? = null,
    var resources: ArrayList<RoleResourcesBean>? = null,
) : Parcelable
