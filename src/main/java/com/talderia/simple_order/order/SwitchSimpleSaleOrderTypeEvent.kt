package com.talderia.simple_order.order

/**
 * Asks the order page to show one type: 1 purchase, 0 sales.
 */
data class SwitchSimpleSaleOrderTypeEvent(var type: Int)
