/*
 * Runs when a stock-adjustment dialog is confirmed: it copies the dialog's units onto the SKU,
 * works out its real stock, saves the remark, refreshes the activity's unit list and remark field
 * when this SKU is the one shown, then updates the bottom stock.
 */
package com.talderia.simple_order.my

import android.widget.EditText
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.numAddStr
import com.talderia.simple_order.R

/** 库存调整提交：写回 SKU 的单位列表、`realStockNum` 与 `remark`；若为当前单规格则刷新 `unitList` 与备注输入框。 */
class StockAdjustmentRemarkCallback(
    private val sku: ProductSkuBean,
    private val dialogUnits: ArrayList<ProductUnitBean>,
    private val activity: SimpleGoodsAddActivity,
    private val onStockChanged: (() -> Unit)?,
) : Function2<String, String?, Unit> {

    override fun invoke(remark: String, floatingStockNum: String?) {
        // Each unit is copied so the SKU's list does not hold the dialog's objects.
        sku.simpleGoodsUnitVOList = ArrayList(dialogUnits.map { it.copy() })
        sku.realStockNum = if (activity.isFloatingConversionEnabled) {
            floatingStockNum
        } else {
            // Without floating conversion, each unit's stockNum is converted through getTransMoney
            // with its ratio and summed as strings, starting from "0".
            MpsUtils.changeValue(dialogUnits.fold("0") { acc, unit ->
                numAddStr(
                    acc,
                    activity.getTransMoney(unit.stockNum, unit.ratio, false),
                )!!
            })
        }
        sku.remark = remark
        if (activity.currentSingleSku() === sku) {
            activity.unitList.clear()
            // Fresh copies keep the activity's list apart from the SKU's.
            activity.unitList.addAll(sku.simpleGoodsUnitVOList?.map { it.copy() } ?: emptyList())
            activity.unitAdapter?.setNewData(ArrayList(activity.unitList))
            activity.findViewById<EditText>(R.id.et_goods_remarks).setText(remark)
        }
        // This runs on every submit, whether or not the SKU is shown.
        activity.setBottomStock()
        onStockChanged?.invoke()
    }
}
