/*
 * A start time, an end time and a group-by parameter, kept in Parcelable form.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class H5LocalStorageBean(
    var startTime: String? = null,
    var endTime: String? = null,
    var groupByParam: String? = null
) : Parcelable
