/*
 * Stores each received string as the captured unit's billingCount, with no parsing or checks.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductUnitBean

internal class UnitBillingCountSetter(private val unit: ProductUnitBean) : (String) -> Unit {
                                    override fun invoke(value: String) {
                                        unit.billingCount = value
}
}
