/*
 * Add-unit dialog callback that adds a unit when name and ratio are given, makes the sale flag
 * exclusive, syncs SKUs and refreshes the unit views.
 */
package com.talderia.simple_order.my

import android.view.View
import android.widget.LinearLayout
import com.talderia.simple_order.R

internal class UnitDialogHandler(private val activity: SimpleGoodsAddActivity) : (String?, String?, Int) -> Unit {
    override fun invoke(name: String?, ratio: String?, sale: Int) {
        if (name != null && ratio != null) {
            activity.addProductUnit(name, ratio, sale)
        }
        if (sale == 1) {
            for (it in activity.unitList) {
                // Exclusivity is checked by name, so any unit sharing the new unit's name keeps
                // its sale flag.
                if (it.unitName != name) it.isSale = 0
            }
        }
        activity.syncSkuUnitDefinitions()
        activity.unitAdapter?.notifyItemRangeChanged(
            0,
            activity.unitAdapter!!.data.size,
            activity.unitAdapter!!.data
        )
        activity.renderSkuRows()
        activity.updateUnitRecyclerHeight()
        // The row is only hidden at five or more units; it is never shown again here.
        if (activity.unitList.size >= 5) {
            activity.findViewById<LinearLayout>(R.id.ll_add_unit).visibility = View.GONE
        }
        activity.setBottomStock()
    }
}
