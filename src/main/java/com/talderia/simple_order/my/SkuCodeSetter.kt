/*
 * Writes each received string into the captured SKU's skuCode.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductSkuBean

internal class SkuCodeSetter(private val sku: ProductSkuBean) : Function1<String, Unit> {
                        override fun invoke(it: String) {
                            sku.skuCode = it
}
}
