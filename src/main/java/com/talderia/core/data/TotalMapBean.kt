/*
 * Two totals kept as strings: inAmountTotal and outAmountTotal.
 */
package com.talderia.core.data

data class TotalMapBean(
    var inAmountTotal: String? = null,
    var outAmountTotal: String? = null
)
