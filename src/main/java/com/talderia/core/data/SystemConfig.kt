/*
 * A key and value pair (skey, svalue), parcelled by @Parcelize.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SystemConfig(
    var skey: String? = null,
    var svalue: String? = null
) : Parcelable
