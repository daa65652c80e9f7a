/*
 * Wraps bound printers so the whole list travels as one Parcelable.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BindPrintDataList(
    var list: ArrayList<BindPrintData>? = null
) : Parcelable
