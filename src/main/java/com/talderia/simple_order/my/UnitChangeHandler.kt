/*
 * Unit dialog callback that may add a unit, makes the sale and price flags exclusive to it, then
 * normalizes, sorts and syncs units before refreshing the views.
 */
package com.talderia.simple_order.my

import android.widget.LinearLayout
import com.talderia.core.data.ProductUnitBean
import com.talderia.simple_order.R

internal class UnitChangeHandler(private val activity: SimpleGoodsAddActivity) : (String?, String?, Int, Int) -> Unit {
    override fun invoke(name: String?, ratio: String?, sale: Int, price: Int) {
        // A unit is added only when both name and ratio are non-null. Otherwise item is null, and
        // the flag loops below clear every unit.
        val item: ProductUnitBean? = if (name != null && ratio != null) {
            activity.addProductUnit(name, ratio, sale, price)
        } else null
        if (sale == 1) {
            activity.unitList.filter { it !== item }.forEach { it.isSale = 0 }
        }
        if (price == 1) {
            activity.unitList.filter { it !== item }.forEach { it.isPrice = 0 }
        }
        activity.normalizeFloatingUnits()
        activity.sortFloatingUnits()
        activity.syncSkuUnitDefinitions()
        // The index is taken after sorting, so it matches the unit's current position in unitList.
        item?.let { activity.syncSkuUnitEdit(activity.unitList.indexOfFirst { unit -> unit === it }, it.unitName, it.ratio, it.isSale, it.isPrice, it.unitSalePrice) }
        activity.unitAdapter?.notifyDataSetChanged()
        activity.renderSkuRows()
        activity.updateUnitRecyclerHeight()
        // The add-unit row is hidden once five units exist and is shown again below that.
        activity.findViewById<LinearLayout>(R.id.ll_add_unit).visibility =
            if (activity.unitList.size < 5) android.view.View.VISIBLE else android.view.View.GONE
        activity.setBottomStock()
    }
}
