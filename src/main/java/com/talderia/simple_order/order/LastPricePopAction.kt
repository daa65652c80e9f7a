/*
 * Runs as a no-argument callback that, only when a recent sale exists, copies the last-sale unit
 * price into the activity's product and refreshes the price box, totals, rebuy view and keyboard.
 */
package com.talderia.simple_order.order

import android.widget.EditText
import com.talderia.core.data.ProductUnitBean
import com.talderia.simple_order.R

/** 上次售价弹窗的回调逻辑：有最近售价时回填单价并刷新界面。 */
internal class LastPricePopAction(
    private val hasRecentlySale: Boolean,
    private val activity: SkuAddActivity,
    private val priceUnit: ProductUnitBean?
) : () -> Unit {

    override fun invoke() {
        if (hasRecentlySale) {
            activity.productBean?.unitPrice = priceUnit?.unitSalePrice
            val etFinalPrice = activity.findViewById<EditText>(R.id.et_final_price)
            etFinalPrice.setText(activity.productBean?.unitPriceDeal)
            activity.setTotalPrice()
            activity.setRebuyView()
            activity.hindSoftInputWindow()
        }
    }
}
