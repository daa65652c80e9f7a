/*
 * Tracks price edits on a product row and stores the new text in costPriceLocal when the adapter's
 * person type is 2, and in unitPrice otherwise. beforeTextChanged records the previous field text.
 * afterTextChanged compares the stored value with the new text and, only on a real change, clears
 * the need-change highlight and refreshes the totals; floating validation runs on every edit. The
 * adapter's shared priceTextFocusAndChanged flag limits full order recomputation: it runs while
 * the flag is false and sets it, and crossing between empty and non-empty text resets it here.
 */
package com.talderia.simple_order.order

import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.AppUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.MpsUtils

/**
 * 价格输入的 [SimpleTextWatcher]：校验输入，与原值比较后写入 `unitPrice` / `costPriceLocal`；
 * 有变更时清除需变更高亮、按需重新计算订单并刷新金额；销售时（有焦点）刷新价格提示。
 */
internal class SimpleSaleOrderAdapterPriceTextWatcherFinalPrice(
    private val etPrice: EditText,
    private val item: ProductBean,
    private val adapter: SimpleSaleOrderAdapter,
    private val baseViewHolder: BaseViewHolder,
    private val tvTotalAmount: TextView,
    private val tvTotalAmountObscure: TextView,
    private val viewRebuy: View,
    private val llItemContent: View,
    private val etCode: EditText,
    private val specContainer: View?,
    private val evUnit: EditText,
    private val hasTwoUnitRows: Boolean,
    private val tvBaseUnit: EditText,
    private val floating: Boolean,
    private val pricedByAssist: Boolean,
    private val etNum: EditText,
    private val etBaseNum: EditText,
) : SimpleTextWatcher() {
    /**
     * Holds the field text from just before the current edit; it is used only to detect a switch
     * between empty and non-empty.
     */
    var oldValue: String = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        oldValue = etPrice.text.toString()
        super.beforeTextChanged(s, start, count, after)
    }

    override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        // 没有本地成本价时显示成本价
        if (item.costPriceLocal.isNullOrEmpty()) {
            item.showCostPrice = true
        }
        AppUtils.checkInputValue(s, 7, 4)
        MpsUtils.setEditTextAutoSize(etPrice)
        val newValue = etPrice.text.toString().trim()
        // The new text is compared with the value held on the item, not with oldValue, so a change
        // is judged against what is stored.
        val price = if (adapter.getPersonType() == 2) item.costPriceLocal else item.unitPrice
        val ed = MpsUtils.toDouble(price)
        val newEd = MpsUtils.toDouble(newValue)
        val newEmpty = price.isNullOrEmpty()
        val valueStoredEmpty = newValue.isEmpty()
        // This counts as unchanged only if both the parsed numbers and the emptiness agree. For
        // example, "5" to "5.0" parses equal and is unchanged, while "" to "0" counts as changed
        // through the emptiness check even if both parse to the same number.
        val changed = !(ed == newEd && newEmpty == valueStoredEmpty)
        // The value is written even when unchanged, so the stored text follows formatting edits
        // such as "5" becoming "5.0".
        if (adapter.getPersonType() == 2) item.costPriceLocal = newValue else item.unitPrice = newValue
        if (changed) {
            clearNeedChangeHighlight(
                item, llItemContent, etCode, specContainer, evUnit, adapter, hasTwoUnitRows, tvBaseUnit,
                floating, pricedByAssist, etNum, etBaseNum, etPrice,
            )
        }
        // Runs on every edit, including ones judged unchanged, so the validation state always
        // reflects the current field contents.
        refreshFloatingInputValidationUi(
            floating, item, pricedByAssist, adapter, hasTwoUnitRows, etNum, etBaseNum, etPrice,
        )

        if (changed) {
            val text = s.toString()
            // 在空与非空之间切换时需要重新计算订单
            if (oldValue.isEmpty() && text.isNotEmpty() || oldValue.isNotEmpty() && text.isEmpty()) {
                adapter.priceTextFocusAndChanged = false
            }
            // The flag is set before computeOrder, so later edits that keep the text non-empty
            // skip recomputation and the range refresh until the flag is reset.
            if (!adapter.priceTextFocusAndChanged) {
                Log.e("测试", "priceTextFocusAndChanged updateOrder()")
                adapter.priceTextFocusAndChanged = true
                adapter.computeOrder()
                adapter.updateItemRange(baseViewHolder.bindingAdapterPosition)
            }
            // Totals are refreshed on every real change, whatever the state of the flag.
            adapter.changeTrans(
                item,
                tvTotalAmount,
                tvTotalAmountObscure,
                true,
                baseViewHolder.adapterPosition
            )
        }

        // Hints refresh only for person type 1 while the price field has focus, so text set
        // without focus shows no hint; both events carry the holder's adapter position.
        if (adapter.getPersonType() == 1 && etPrice.hasFocus()) {
            adapter.refreshSalePriceHintUi(item, etPrice, viewRebuy, newValue)
            if (MpsUtils.shouldShowBelowCostPriceHint()) {
                adapter.postBelowCostHintChangeEvent(etPrice, item, baseViewHolder.adapterPosition)
            }
            if (item.hasLastBuyPriceHint()) {
                adapter.postPricePopContentRefreshEvent(etPrice, item, baseViewHolder.adapterPosition)
            }
        }
    }
}
