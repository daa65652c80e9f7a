/*
 * Bundles a product with a refresh flag, an integer type and an optional position.
 */
package com.talderia.simple_order.data

import com.talderia.core.data.ProductBean

data class SimpleOrderResetPriceEvent (
    var item: ProductBean?,
    var needRefresh: Boolean = true,
    var personType:Int=0,
    var position:Int? = null)
