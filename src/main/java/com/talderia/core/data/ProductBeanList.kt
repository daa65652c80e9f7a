/*
 * Wraps selected ProductBean items as one Parcelable; the list may be null.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ProductBeanList(
        var selectData: MutableList<ProductBean>? = null
) : Parcelable
