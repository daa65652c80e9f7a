/*
 * A nullable list of SystemConfig pairs, Parcelable through @Parcelize.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SystemConfigList(
    var list: ArrayList<SystemConfig>? = null
) : Parcelable
