/*
 * Edit dialog callback that rewrites item's name, ratio, sale flag and price, moves it back into
 * place, adjusts other units' sale flags, then syncs SKUs and refreshes the views.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.MpsUtils

internal class UnitEditHandler(private val first: ProductUnitBean?, private val item: ProductUnitBean?, private val activity: SimpleGoodsAddActivity, private val originalUnitIndex: Int, private val originIsSale: Int?) : (String?, String?, Int) -> Unit {
    override fun invoke(name: String?, ratioText: String?, sale: Int) {
        val ratio = ratioText ?: "1"
        val firstPrice = first?.unitSalePrice
        item?.unitName = name
        item?.ratio = ratioText
        item?.isSale = sale
        // Price is recomputed from first's price and the ratio. The "1" fallback applies only
        // here, so item.ratio keeps the raw text, possibly null.
        item?.unitSalePrice = firstPrice?.let { MpsUtils.getTransMoneyByPrice(it, ratio) }
        item?.let { activity.reorderEditedUnit(originalUnitIndex, it) }
        if (sale == 1) {
            for (unit in activity.unitList) {
                if (unit.unitName != name) unit.isSale = 0
            }
        } else if (originIsSale == 1) {
            activity.unitList.filter { it.isDefault == 1 }.forEach { it.isSale = 1 }
        }
        activity.syncSkuUnitDefinitions()
        activity.setBottomStock()
        activity.unitAdapter?.notifyItemRangeChanged(
            0,
            activity.unitAdapter!!.data.size,
            activity.unitAdapter!!.data
        )
        activity.renderSkuRows()
    }
}
