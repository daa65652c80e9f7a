/*
 * Handles a price-unit switch in floating-conversion mode by flipping the product's selected unit
 * and repricing it for the activity's personType. It then writes unitPriceDeal into the
 * final-price box and refreshes the unit UI, rebuy view and total.
 */
package com.talderia.simple_order.order

import android.widget.EditText
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.simple_order.R

/**
 * 浮动换算模式下切换计价单位后的回调。
 */
internal class SkuAddPriceUnitChooserAction(
    private val product: ProductBean,
    private val activity: SkuAddActivity
) : (Boolean) -> Unit {

    override fun invoke(selectedMain: Boolean) {
        // 1) 切换选中的计价单位
        FloatingConversionUtils.switchSelectionPriceUnit(product, selectedMain)
        // 2) 按当前选中单位重新计算价格
        FloatingConversionUtils.applySelectionPrice(product, activity.personType)
        // 3) 把成交价显示到输入框并刷新界面
        activity.findViewById<EditText>(R.id.et_final_price)
            .setText(product.unitPriceDeal)
        activity.updateFloatingPriceUnitUi()
        activity.setRebuyView()
        activity.setTotalPrice()
    }
}
