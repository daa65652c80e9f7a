/*
 * A price string with two nullable counts, singleDigitsNumber and tenDigitsNumber.
 */
package com.talderia.core.data

data class SpecialPriceTypeItem(
    var price: String? = null,
    var singleDigitsNumber: Int? = null,
    var tenDigitsNumber: Int? = null
)
