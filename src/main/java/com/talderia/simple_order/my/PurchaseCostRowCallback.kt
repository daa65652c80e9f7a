/*
 * Stores an edited purchase cost on the SKU and, unless the activity's cost rule is 2 or 3,
 * mirrors the same text into the moving-cost field.
 */
package com.talderia.simple_order.my

import android.widget.EditText
import com.talderia.core.data.ProductSkuBean

/** 采购成本行编辑回调：写回 SKU 的 costPrice；成本规则不为 2、3 时同步到移动成本输入框并将光标移到末尾。 */
class PurchaseCostRowCallback(
    private val sku: ProductSkuBean,
    private val activity: SimpleGoodsAddActivity,
    private val movingCostInput: () -> EditText?,
) : Function1<String, Unit> {
    override fun invoke(costPrice: String) {
        sku.costPrice = costPrice
        if (activity.costPriceRule != 2 && activity.costPriceRule != 3) {
            movingCostInput()?.setText(costPrice)
            // The cursor goes to the end of the mirrored text, and a missing field is skipped.
            movingCostInput()?.setSelection(movingCostInput()?.text?.length ?: 0)
        }
    }
}
