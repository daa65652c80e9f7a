/*
 * Reacts to edits of a row's goods-name field. The trimmed input is compared with the item's
 * goodsName both as typed and after stripOrderPrefix. On a real change it unlinks the item from
 * its goods, resets price hints and highlights, and schedules a name search 500 ms later on the
 * shared searchHandler. Depending on the adapter's person type and the user's cost-price power, it
 * may mask the price and total views. Typing in the last row posts an event that asks for a new
 * empty row.
 */
package com.talderia.simple_order.order

import android.os.Handler
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductBean
import com.talderia.core.data.SaleOrderAddEmptyItemEvent
import com.talderia.core.utils.MpsUtils

import org.greenrobot.eventbus.EventBus

//convert 内部的名称输入框 TextWatcher
class SimpleSaleOrderAdapterConvertTextWatcherFinalPrice(
    private val adapter: SimpleSaleOrderAdapter,
    private val item: ProductBean,
    private val searchHandler: android.os.Handler,
    private val et_price: EditText,
    private val view_rebuy: View,
    private val ev_unit: EditText,
    private val hasTwoUnitRows: Boolean,
    private val et_code: EditText,
    private val et_num: EditText,
    private val tv_price_obscure: TextView,
    private val tv_total_amount_obscure: TextView,
    private val baseViewHolder: BaseViewHolder,
    private val ll_item_content: View,
    private val specContainer: View,
    private val tv_base_unit: EditText,
    private val floating: Boolean,
    private val pricedByAssist: Boolean,
    private val et_base_num: EditText,
    private val iv_delete: ImageView,
) : SimpleTextWatcher() {

    override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        val input = s.toString().trim()
        // 去除前缀后再与商品名称比较
        val inputForCompare = adapter.stripOrderPrefix(input, item)
        // The text counts as a change only when neither the raw nor the prefix-stripped input
        // equals goodsName; a null goodsName compares as "".
        if (input != (item.goodsName ?: "") && inputForCompare != (item.goodsName ?: "")) {
            // Only an explicit false clears the ids, so a null isNationalGoodsBarCode leaves
            // goodsId, skuId and the SKU codes in place.
            if (item.isNationalGoodsBarCode == false) {
                item.goodsId = null
                item.skuId = null
                item.committedGoodsName = null
                item.simpleGoodsSkuVOList?.forEach {
                    it.skuCode = null
                    it.id = null
                }
            }
            adapter.clearLastBuyPriceHint(item)
            // The hint is refreshed against the price currently in et_price, with null text
            // treated as "".
            adapter.refreshSalePriceHintUi(item, et_price, view_rebuy, et_price.text?.toString() ?: "")
            item.sameGoodsEmptyUnitLocal = false
            adapter.convertClearNeedChangeHighlight(
                item,
                ll_item_content,
                et_code,
                specContainer,
                ev_unit,
                hasTwoUnitRows,
                tv_base_unit,
                floating,
                pricedByAssist,
                et_num,
                et_base_num,
                et_price
            )
            ev_unit.setBackgroundResource(adapter.unitInputBackground(item, hasTwoUnitRows))
            // Passing null removes every pending callback and message on this handler, so only the
            // newest keystroke's search survives. This acts as a 500 ms debounce.
            searchHandler.removeCallbacksAndMessages(null)
            searchHandler.postDelayed({
                //延迟搜索，名称未变化时不搜索
                val currentInput = et_code.text?.toString()?.trim() ?: ""
                val cleanCurrentInput = adapter.stripOrderPrefix(currentInput, item)
                if (cleanCurrentInput == (item.goodsName ?: "")) {
                    return@postDelayed
                }
                adapter.searchName(iv_delete, et_code, baseViewHolder, cleanCurrentInput, item, false)
            }, 500)
            // Cost data counts as hidden when the item has a cost price value but isShowCostPrice
            // is false.
            val hasNotShowCost =
                item.getCostPriceValue().isNotEmpty() && !item.isShowCostPrice
            if (adapter.personType == 2 && !MpsUtils.hasCostPricePower() && hasNotShowCost) {
                // Both views are blanked only when name, unit and quantity are all empty; any
                // non-empty one shows "***". For example, empty name and unit with quantity "3"
                // gives "***".
                if (et_code.text.isNullOrEmpty()) {
                    if (ev_unit.text.isNullOrEmpty()) {
                        if (et_num.text.isNullOrEmpty()) {
                            tv_price_obscure.text = ""
                            tv_total_amount_obscure.text = ""
                        } else {
                            tv_price_obscure.text = "***"
                            tv_total_amount_obscure.text = "***"
                        }
                    } else {
                        tv_price_obscure.text = "***"
                        tv_total_amount_obscure.text = "***"
                    }
                } else {
                    tv_price_obscure.text = "***"
                    tv_total_amount_obscure.text = "***"
                }
            }
            //在最后一行输入名称时新增一个空白行
            if (baseViewHolder.adapterPosition == adapter.data.size - 1) {
                EventBus.getDefault()
                    .post(SaleOrderAddEmptyItemEvent(adapter.personType, 12))
            }
        } else {
            // When the text matches the goods name again, any search still waiting from earlier
            // keystrokes is cancelled.
            searchHandler.removeCallbacksAndMessages(null)
        }
    }
}
