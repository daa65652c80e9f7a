/*
 * Writes a manually typed base unit name back to a product in floating mode. This happens only for
 * rows with an empty goodsId and only while the base-unit field has focus, so text set without
 * focus is ignored. The old name is captured before the write so that only a real change starts
 * the follow-up: resetting sameGoodsEmptyUnitLocal, clearing the need-change highlight and
 * re-tinting both unit fields.
 */
package com.talderia.simple_order.order

import android.text.Editable
import android.view.View
import android.widget.EditText
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.simple_order.R

/**
 * 浮动模式下手动编辑基本单位名（仅限未关联商品且输入框有焦点）：写回基本单位名，
 * 单位名变化时清除需变更高亮并刷新单位输入框背景。
 */
internal class SimpleSaleOrderAdapterBaseUnitTextWatcher(
    private val floating: Boolean,
    private val item: ProductBean,
    private val tvBaseUnit: EditText,
    private val adapter: SimpleSaleOrderAdapter,
    private val evUnit: EditText,
    private val hasTwoUnitRows: Boolean,
    private val llItemContent: View,
    private val etCode: EditText,
    private val specContainer: View?,
    private val pricedByAssist: Boolean,
    private val etNum: EditText,
    private val etBaseNum: EditText,
    private val etPrice: EditText,
) : SimpleTextWatcher() {
    override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        if (!floating || !item.goodsId.isNullOrEmpty() || !tvBaseUnit.hasFocus()) return
        // Captured before setManualBaseUnitName so that the comparison below checks what was
        // actually stored against the previous name, not the raw typed text.
        val baseUnitName = item.baseUnitName
        FloatingConversionUtils.setManualBaseUnitName(item, s.toString().trim(), adapter.getPersonType())
        if (baseUnitName != item.baseUnitName) {
            item.sameGoodsEmptyUnitLocal = false
            clearNeedChangeHighlight(
                item, llItemContent, etCode, specContainer, evUnit, adapter, hasTwoUnitRows, tvBaseUnit,
                floating, pricedByAssist, etNum, etBaseNum, etPrice,
            )
            // The unit field background comes from the adapter; the base-unit field turns
            // red-bordered only if isNeedChange is still true after clearing, and a null
            // isNeedChange counts as false.
            evUnit.setBackgroundResource(adapter.unitInputBackground(item, hasTwoUnitRows))
            tvBaseUnit.setBackgroundResource(
                if (item.isNeedChange == true) R.drawable.shape_red_bottom_eeeeee
                else R.drawable.shape_white_right_eeeeee,
            )
        }
    }
}
