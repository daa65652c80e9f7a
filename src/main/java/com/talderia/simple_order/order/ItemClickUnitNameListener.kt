/*
 * Handles choosing a unit name for the item held by eventViewSearchOrSetPrice. A null name does
 * nothing. Otherwise the item is marked as added with a unit given only by name, and its merge
 * remark is cleared. When floating conversion is enabled, the name is also registered as a ratio-1
 * base unit and made current. It always ends with resetUnitBg and refreshProduct so the screen
 * shows the change.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils

internal class ItemClickUnitNameListener(private val fragment: SimpleSaleOrderPurchaseFragment<*>) : (String?) -> Unit {
    override fun invoke(unitName: String?) {
        if(unitName != null) {
            fragment.eventViewSearchOrSetPrice?.item?.needChange = false
            fragment.eventViewSearchOrSetPrice?.item?.add = true
            // The old unitId is cleared because the new unit is given only by its name.
            fragment.eventViewSearchOrSetPrice?.item?.unitId = null
            fragment.eventViewSearchOrSetPrice?.item?.ratio = "1"
            fragment.eventViewSearchOrSetPrice?.item?.unitName = unitName
            // 单位变更后清空商品合并备注
            fragment.clearProductMergeRemarkAfterUnitChange(fragment.eventViewSearchOrSetPrice?.item)
            // 浮动换算：把选择的单位作为基础单位加入列表并置为当前单位
            if (FloatingConversionUtils.isEnabled()) {
                // Both prices of the new base unit come from the item's costPriceLocal, so a null
                // costPriceLocal gives a unit with null prices.
                fragment.eventViewSearchOrSetPrice?.item?.let { p ->
                    val bean = FloatingConversionUtils.addUnit(
                        p,
                        ProductUnitBean(
                            isBaseUnit = 1,
                            isSale = 1,
                            unitName = unitName,
                            ratio = "1",
                            costPrice = p.costPriceLocal,
                            unitSalePrice = p.costPriceLocal,
                        ),
                        switchNow = true,
                    )
                    FloatingConversionUtils.switchBaseUnit(
                        p,
                        bean,
                        2,
                    )
                    // This is reset only after addUnit and switchBaseUnit have both run.
                    p.floatingInfoInvalid = false
                }
            }
            fragment.resetUnitBg()
            fragment.refreshProduct()
        }
    }
}
