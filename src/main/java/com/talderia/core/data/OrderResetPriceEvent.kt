/*
 * Holds a price reset request keyed by id; type defaults to 1, the remaining optional fields to
 * null.
 */
package com.talderia.core.data

data class OrderResetPriceEvent(
    var id: String?,
    var unitPrice: String?,
    var priceChange: Boolean?,
    var discountValue: String?,
    var type:Int? = 1,
    var localeId:String?=null,
    var saleType:Int? = null,
    var isLimitedDiscountCheck:Boolean? = null
)
