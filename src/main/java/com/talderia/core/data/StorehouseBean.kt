/*
 * A Parcelable pair of id and storageName, generated by @Parcelize.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class StorehouseBean(
    var id: String? = null,
    var storageName: String? = null
) : Parcelable
