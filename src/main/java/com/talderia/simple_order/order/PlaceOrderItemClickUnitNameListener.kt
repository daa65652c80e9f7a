/*
 * Handles a pick of the base unit in the order's unit picker. It sets the item held by
 * eventViewSearchOrSetPrice to that unit with ratio "1". When floating conversion is on, it also
 * adds a matching base ProductUnitBean and switches the item to it. Both paths then redraw the
 * unit buttons and the product list.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils

internal class PlaceOrderItemClickUnitNameListener(
    private val fragment: SimpleSaleOrderPlaceOrderFragment<*>
) : (String?) -> Unit {
    override fun invoke(baseUnitName: String?) {
        // A null unit name leaves the item and the view unchanged.
        if (baseUnitName != null) {
            //重置所选业务单位和业务单位转换状态
            fragment.eventViewSearchOrSetPrice?.item?.needChange = false
            fragment.eventViewSearchOrSetPrice?.item?.add = true
            fragment.eventViewSearchOrSetPrice?.item?.unitId = null
            // The base unit converts at ratio "1", the same value given to the ProductUnitBean
            // below.
            fragment.eventViewSearchOrSetPrice?.item?.ratio = "1"
            fragment.eventViewSearchOrSetPrice?.item?.unitName = baseUnitName
            fragment.clearProductMergeRemarkAfterUnitChange(fragment.eventViewSearchOrSetPrice?.item)
            if (FloatingConversionUtils.isEnabled()) {
                fragment.eventViewSearchOrSetPrice?.item?.let { item ->
                    val newUnit =
                        ProductUnitBean(isBaseUnit = 1, ratio = "1", isSale = 1, unitName = baseUnitName, unitSalePrice = item.unitPrice)
                    FloatingConversionUtils.switchBaseUnit(
                        item,
                        FloatingConversionUtils.addUnit(item, newUnit, true),
                        1
                    )
                    // Cleared only after the switch, so the floating info counts as valid again.
                    item.floatingInfoInvalid = false
                }
            }
            // Runs in both modes, after every field change.
            fragment.resetUnitBg()
            fragment.refreshProduct()
        }
    }

}
