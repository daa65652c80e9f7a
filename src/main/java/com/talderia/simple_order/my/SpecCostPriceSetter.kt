/*
 * Callback that writes the given string as the SKU's cost price.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductSkuBean

class SpecCostPriceSetter(private val sku: ProductSkuBean) : Function1<String, Unit> {
    override fun invoke(price: String) { sku.costPrice = price }
}
