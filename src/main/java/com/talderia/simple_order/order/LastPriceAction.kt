/*
 * Applies the recent sale price when hasRecentlySale is set: it copies the price unit's sale price
 * into the current item, shows the resulting unitPriceDeal in the final-price field, refreshes
 * total and rebuy views and hides the keyboard.
 */
package com.talderia.simple_order.order

import android.widget.EditText
import com.peltafen.utils.utils.AppUtils
import com.talderia.core.data.ProductUnitBean
import com.talderia.simple_order.R

internal class LastPriceAction(
    private val hasRecentlySale: Boolean,
    private val fragment: ScanOrderFragment,
    private val priceUnit: ProductUnitBean?
) : () -> Unit {
    override fun invoke() {
        if (hasRecentlySale == true) {
            // A null priceUnit sets unitPrice to null rather than leaving it.
            fragment.currentData?.unitPrice = priceUnit?.unitSalePrice
            fragment.view!!.findViewById<EditText>(R.id.et_final_price).setText(fragment.currentData?.unitPriceDeal)
            fragment.setTotalPrice()
            fragment.setRebuyView()
            AppUtils.hindSoftInputWindow(fragment.activity)
        }
    }
}
