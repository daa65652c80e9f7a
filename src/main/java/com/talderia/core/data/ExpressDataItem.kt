package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** An express label printer. */
@Parcelize
data class ExpressDataItem(
    var id: String? = null,
    var deviceCode: String? = null,
    var shipperCode: String? = null,
    var shipperCompany: String? = null,
    var storageName: String? = null
) : Parcelable
