/*
 * Describes one goods unit: its id, ratio, name and sale price, all held as nullable strings.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class GoodsUnitBean(var id: String? = null,
                         var ratio: String? = null,
                         var unitName: String? = null,
                         var unitSalePrice: String? = null) : Parcelable
