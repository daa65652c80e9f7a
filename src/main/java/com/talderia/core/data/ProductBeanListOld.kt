/*
 * Same Parcelable wrapper, but holding ProductBeanNew items; the list may be null.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ProductBeanListOld(
        var selectData: MutableList<ProductBeanNew>? = null
) : Parcelable
