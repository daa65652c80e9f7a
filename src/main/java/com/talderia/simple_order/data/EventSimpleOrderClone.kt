/*
 * Pairs a SimpleOrderBean with a person type and a cachedAt value that defaults to 0.
 */
package com.talderia.simple_order.data

import com.talderia.core.data.SimpleOrderBean

data class EventSimpleOrderClone(
    var item: SimpleOrderBean,
    var personType: Int,
    var cachedAt: Long = 0L,
)
