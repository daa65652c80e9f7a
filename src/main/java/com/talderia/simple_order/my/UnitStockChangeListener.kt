/*
 * Stores an edited unit stock value, recomputes the SKU's real stock from all its units, then
 * refreshes the bottom stock display.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean

internal class UnitStockChangeListener(
    private val unit: ProductUnitBean,
    private val sku: ProductSkuBean,
    private val activity: SimpleGoodsAddActivity,
    private val units: List<ProductUnitBean>
) : (String) -> Unit {
                                    override fun invoke(value: String) {
                                        unit.stockNum = value
                                        // Recalculated from the whole units list, so every unit's
                                        // stock counts and not only the one just edited.
                                        sku.realStockNum = activity.calculateSkuRealStock(units)
                                        activity.setBottomStock()
}
}
