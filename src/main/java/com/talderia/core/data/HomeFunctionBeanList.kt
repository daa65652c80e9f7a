/*
 * Wraps a list of permission tree nodes so it travels as one Parcelable.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class HomeFunctionBeanList(
    var list: ArrayList<HomeFunctionBean>? = null
) : Parcelable
