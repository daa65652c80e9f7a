package com.talderia.simple_order.order

import java.math.BigDecimal

/** A row with its display text, price, price unit and unit key. */
internal data class WaterfallPricedRow(
    val text: String,
    val price: BigDecimal,
    val priceUnit: String,
    val unitKey: String
)
