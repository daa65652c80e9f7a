/*
 * Handles the typed print count: it stores the parsed count on the activity, then starts printing
 * only when goods are selected and the count is nonzero.
 */
package com.talderia.simple_order.my

import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.utils.MpsUtils

internal class PrintCountInputCallback(
    private val activity: SimpleGoodsManageActivity<*>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.printNum = MpsUtils.toInt(text)
        // The empty selection is checked first, so with nothing selected the count message never
        // shows.
        when {
            activity.selectData.isEmpty() -> ToastUtils.showToast("请选择商品")
            activity.printNum == 0 -> ToastUtils.showToast("请设置打印数量")
            else -> activity.printCodeOrSxm(2)
        }
    }
}
