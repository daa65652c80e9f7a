/*
 * Holds a min-to-max price range as strings, tagged with its unit name.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class GoodsDisplayPriceBean(var min: String? = null, var max: String? = null, var unitName: String? = null)
    : Parcelable
