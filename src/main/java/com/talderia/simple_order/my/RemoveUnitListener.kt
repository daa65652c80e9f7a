/*
 * Confirm listener that deletes the unit at position from the activity's unit list and from each
 * SKU's unit list. It passes any lost sale or price flag to the default unit, renumbers sort, and
 * refreshes the unit and SKU views.
 */
package com.talderia.simple_order.my

import android.view.View
import android.widget.LinearLayout
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.simple_order.R

class RemoveUnitListener(private val activity: SimpleGoodsAddActivity, private val position: Int) : BtnMsgOkListener {
    override fun onBtnOkClick() {
        // The unit is captured before removal so its sale and price flags can be handed on
        // afterwards.
        val removed = activity.unitAdapter?.data?.get(position)
        val newList = (activity.unitAdapter?.data ?: emptyList()).toMutableList()
        if (position !in newList.indices) return
        newList.removeAt(position)
        if (removed?.isSale == 1) {
            newList.find { it.isDefault == 1 }?.isSale = 1
        }
        if (activity.isFloatingConversionEnabled && removed?.isPrice == 1) {
            newList.find { it.isDefault == 1 }?.isPrice = 1
        }
        activity.unitList.clear()
        activity.unitList.addAll(newList)
        activity.productBeanNew?.simpleGoodsSkuVOList?.forEach { sku ->
            val units = sku.simpleGoodsUnitVOList ?: return@forEach
            // Each SKU list is trimmed at the same index, which keeps it aligned with unitList
            // only while both lists share one order.
            if (position in units.indices) {
                units.removeAt(position)
            }
            if (removed?.isSale == 1) {
                units.find { it.isDefault == 1 }?.isSale = 1
            }
            if (activity.isFloatingConversionEnabled && removed?.isPrice == 1) {
                units.find { it.isDefault == 1 }?.isPrice = 1
            }
            units.forEachIndexed { index, unit -> unit.sort = index }
        }
        // Sort is renumbered from 0 to n-1, so removing index 1 of three units leaves sorts 0 and
        // 1.
        activity.unitList.forEachIndexed { index, unit -> unit.sort = index }
        activity.unitAdapter?.setNewData(ArrayList(activity.unitList))
        activity.normalizeFloatingUnits()
        activity.syncSkuUnitDefinitions()
        activity.updateUnitRecyclerHeight()
        // After any removal the add-unit row is shown again.
        activity.findViewById<LinearLayout>(R.id.ll_add_unit).visibility = View.VISIBLE
        activity.setBottomStock()
        activity.renderSkuRows()
        activity.unitAdapter?.notifyItemRangeChanged(
            0,
            activity.unitAdapter!!.data.size,
            activity.unitAdapter!!.data
        )
    }
}
