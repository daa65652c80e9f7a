/*
 * Writes each received string into the captured SKU's specName.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductSkuBean

internal class SkuSpecNameSetter(private val sku: ProductSkuBean) : Function1<String, Unit> {
                        override fun invoke(it: String) {
                            sku.specName = it
}
}
