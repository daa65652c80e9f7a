/*
 * Holds category and goods identifiers, names and a repeat count as a Parcelable value; every
 * field is nullable with a null default, and @Parcelize generates the parcel code.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class GoodsCategoryLinkDTOBean (
        var categoryId: String? = null,
        var categoryName: String? = null,
        var goodsId: String? = null,
        var goodsIdList: List<String>? = null,
        var id: String? = null,
        var tenantId: String? = null,
        var shortName: String? = null,
        var repeatNum: Int? = null
) : Parcelable
