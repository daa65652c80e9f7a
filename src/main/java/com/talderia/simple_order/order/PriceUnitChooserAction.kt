/*
 * Reacts to a price-unit choice by switching the product's price unit per the flag and reapplying
 * its selection price for the fragment's personType. It then refreshes the final price, floating
 * unit UI, rebuy view and total.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductBean
import com.talderia.core.utils.FloatingConversionUtils

internal class PriceUnitChooserAction(
    private val product: ProductBean,
    private val fragment: ScanOrderFragment
) : (Boolean) -> Unit {
    override fun invoke(useBasePrice: Boolean) {
        FloatingConversionUtils.switchSelectionPriceUnit(product, useBasePrice)
        FloatingConversionUtils.applySelectionPrice(product, fragment.personType)
        fragment.setFinalPriceText(product)
        fragment.updateFloatingPriceUnitUi()
        fragment.setRebuyView()
        fragment.setTotalPrice()
    }
}
