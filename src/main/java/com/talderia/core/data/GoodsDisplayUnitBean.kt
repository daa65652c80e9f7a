/*
 * Pairs a stock quantity, kept as a string, with its unit name.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class GoodsDisplayUnitBean(var num: String? = null, var unitName: String? = null) : Parcelable
