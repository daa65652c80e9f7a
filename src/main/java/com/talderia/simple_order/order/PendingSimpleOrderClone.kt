/*
 * Holds an order to clone, together with its person type and cache time.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean

data class PendingSimpleOrderClone(
    var item: SimpleOrderBean? = null,
    var personType: Int = 0,
    /** 缓存时间 */
    var cachedAt: Long = 0L,
)
