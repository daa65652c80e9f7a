package com.talderia.simple_order.order

/**
 * Page positions: order at 0, distribution at 1.
 */
private const val POSITION_DISTRIBUTION = 1

private const val POSITION_ORDER = 0
