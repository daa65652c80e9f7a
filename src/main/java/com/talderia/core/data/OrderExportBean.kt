/*
 * Two URLs, a title, a function name and a fullScreen flag, which parcel through Parcelize.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OrderExportBean(
    var functionUrl: String? = null,
    var reportUrl: String? = null,
    var title: String? = null,
    var functionName: String? = null,
    var fullScreen: Boolean? = null
) : Parcelable
