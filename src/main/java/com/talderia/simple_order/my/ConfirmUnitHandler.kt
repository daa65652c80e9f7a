/*
 * Adapts a four-argument unit dialog callback by forwarding name, ratio and the sale and price
 * flags to the activity, together with the captured unit.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductUnitBean

internal class ConfirmUnitHandler(private val activity: SimpleGoodsAddActivity, private val item: ProductUnitBean) : (String?, String?, Int, Int) -> Unit {
    override fun invoke(name: String?, ratio: String?, sale: Int, price: Int) {
        activity.confirmAndCommitFloatingUnit(item, name, ratio, sale, price)
    }
}
