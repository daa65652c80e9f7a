/*
 * Switches one SKU row between collapsed and expanded by moving it between the activity's two row
 * collections, then redraws every row.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductSkuBean

internal class SkuCollapseToggle(
    private val isCollapsed: Boolean,
    private val activity: SimpleGoodsAddActivity,
    private val sku: ProductSkuBean
) : Function0<Unit> {
                        override fun invoke() {
                            // isCollapsed is fixed at construction, so each instance only ever
                            // moves the row in one direction.
                            if(isCollapsed){
                                activity.collapsedSkuRows.remove(sku)
            activity.expandedSkuRows.add(sku)
        }else{
            activity.collapsedSkuRows.add(sku)
            activity.expandedSkuRows.remove(sku)
        }
                            activity.renderSkuRows()
}
}
