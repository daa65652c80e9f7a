/*
 * Recomputes a sale-order row when its quantity field is edited, then refreshes totals, validation
 * state and possibly the whole order. beforeTextChanged saves the old text and afterTextChanged
 * uses it. In floating mode the typed value goes through FloatingConversionUtils into the item;
 * with two unit rows the derived base quantity is also written into et_base_num while the shared
 * updatingDerivedBaseNum flag is raised. Otherwise the adapter's computeMoney works out the
 * amount. The adapter's numTextFocusAndChanged flag decides whether computeOrder and
 * updateItemRange run for this edit.
 */
package com.talderia.simple_order.order

import android.text.Editable
import android.util.Log
import android.widget.EditText
import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.AppUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils

import kotlin.jvm.internal.Ref

//convert 内部的数量等输入框 TextWatcher
class SimpleSaleOrderAdapterConvertTextWatcherFinalCount(
    private val et_num: EditText,
    private val floating: Boolean,
    private val baseViewHolder: BaseViewHolder,
    private val hasTwoUnitRows: Boolean,
    private val item: ProductBean,
    private val adapter: SimpleSaleOrderAdapter,
    private val updatingDerivedBaseNum: Ref.BooleanRef,
    private val et_base_num: EditText,
    private val tv_total_amount: TextView,
    private val tv_total_amount_obscure: TextView,
    private val pricedByAssist: Boolean,
    private val et_price: EditText,
) : SimpleTextWatcher() {

    /**
     * Holds et_num's text as it was just before the current edit, so afterTextChanged can tell
     * whether the field went from empty to filled or back.
     */
    var oldValue: String = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        oldValue = et_num.text.toString()
        super.beforeTextChanged(s, start, count, after)
    }

    override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        //输入框值验证
        AppUtils.checkInputValue(s, 7, 4)
        //根据系统设置计算数量，更新总额显示
        if (floating) {
            // bindingAdapterPosition is -1 (RecyclerView.NO_POSITION) when the holder is not
            // bound; the changeTrans call below passes that case as null, so 3 stays 3 and -1
            // becomes null.
            val bindingAdapterPosition = baseViewHolder.bindingAdapterPosition
            if (hasTwoUnitRows) {
                FloatingConversionUtils.updateAssistQuantity(item, s.toString(), adapter.personType)
                // Both unit names are passed because this edit changes the assist quantity and,
                // through it, the derived base quantity.
                FloatingConversionUtils.clearFloatingGenerationRemarkForUnitNames(
                    item, listOf(item.assistUnitName, item.baseUnitName)
                )
                // The shared flag is true only while the derived value is written into
                // et_base_num; the finally block lowers it again even if setText or setSelection
                // throws.
                updatingDerivedBaseNum.element = true
                try {
                    et_base_num.setText(
                        if (item.floatingBaseNum.isNullOrEmpty()) {
                            ""
                        } else {
                            // An empty or null floatingBaseNum clears the base field instead of
                            // being passed to changeValue.
                            MpsUtils.changeValue(item.floatingBaseNum)
                        }
                    )
                    // Puts the cursor after the text that was just set.
                    et_base_num.setSelection(et_base_num.text.length)
                } finally {
                    updatingDerivedBaseNum.element = false
                }
            } else {
                FloatingConversionUtils.updateBaseQuantity(item, s.toString(), adapter.personType)
                FloatingConversionUtils.clearFloatingGenerationRemarkForUnitNames(
                    item, listOf(item.baseUnitName)
                )
            }
            adapter.changeTrans(
                item, tv_total_amount, tv_total_amount_obscure, false,
                if (bindingAdapterPosition >= 0) bindingAdapterPosition else null
            )
        } else {
            adapter.computeMoney(baseViewHolder, item, s.toString())
        }
        SimpleSaleOrderAdapter.convertRefreshFloatingInputValidationUi(
            floating,
            item,
            pricedByAssist,
            adapter,
            hasTwoUnitRows,
            et_num,
            et_base_num,
            et_price
        )
        val new = s.toString()
        //由空变为有值，或由有值变为空时，需要重新处理
        if ((oldValue.isEmpty() && new.isNotEmpty()) || (oldValue.isNotEmpty() && new.isEmpty())) {
            // Clearing the flag here forces the order to be recomputed below. For example, "" to
            // "5" or "5" to "" recomputes, while "5" to "52" recomputes only if the flag was
            // already false.
            adapter.numTextFocusAndChanged = false
        }
        if (!adapter.numTextFocusAndChanged) {//重新计算订单并刷新当前行
            Log.e("测试", "numTextFocusAndChanged updateOrder()")
            // The flag is set before computeOrder, so later edits skip the full recompute until
            // the flag is cleared, either by an empty/non-empty change or elsewhere in the
            // adapter.
            adapter.numTextFocusAndChanged = true
            adapter.computeOrder()
            adapter.updateItemRange(baseViewHolder.bindingAdapterPosition)
        }
    }
}
