/*
 * A price type with its price and default flag. It also holds parent, group and base type ids, a
 * compute expression and two digit counts. BatchUpdateForm.updatePriceTypeAo carries one of these.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PriceTypeItem(
    var priceTypeId: String? = null,
    var price: String? = null,
    var isDefault: Boolean? = null,
    var parentTypeId: String? = null,
    var priceGroupId: String? = null,
    var baseTypeId: String? = null,
    var computeExpression: String? = null,
    var singleDigitsNumber: Int? = null,
    var tenDigitsNumber: Int? = null,
    var priceTypeName: String? = null
) : Parcelable
