/*
 * Reacts to edits of a product row's spec name. A different trimmed spec is stored on the item and
 * clears everything tied to the previous spec: the error flags, the SKU ids, the price-only
 * display, the ids and codes of listed SKUs and the last-buy price hint. The sale price hint is
 * then redrawn from the current price text. Whether or not the spec changed, a row with a goodsId
 * whose spec field has focus schedules a spec search through the shared Handler.
 */
package com.talderia.simple_order.order

import android.os.Handler
import android.text.Editable
import android.view.View
import android.widget.EditText
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductBean
import com.talderia.simple_order.R

/**
 * 规格名输入的 item 级监听：规格变更时清除 SKU 信息与需变更高亮并刷新售价提示；
 * 已关联商品且规格输入框有焦点时调度 [scheduleSpecSearch]。
 */
internal class SimpleSaleOrderAdapterSpecTextWatcher(
    private val item: ProductBean,
    private val specContainer: View?,
    private val adapter: SimpleSaleOrderAdapter,
    private val etPrice: EditText,
    private val viewRebuy: View,
    private val etSpec: EditText?,
    private val llItemContent: View,
    private val etCode: EditText,
    private val evUnit: EditText,
    private val hasTwoUnitRows: Boolean,
    private val tvBaseUnit: EditText,
    private val floating: Boolean,
    private val pricedByAssist: Boolean,
    private val etNum: EditText,
    private val etBaseNum: EditText,
    private val specSearchHandler: Handler,
    private val baseViewHolder: BaseViewHolder,
) : SimpleTextWatcher() {
    override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        val spec = s.toString().trim()
        // The comparison uses trimmed text, so adding only surrounding spaces leaves the item and
        // its SKUs untouched.
        val sameSpec = item.specName == spec
        if (!sameSpec) {
            item.specName = spec
            clearNeedChangeHighlight(
                item, llItemContent, etCode, specContainer, evUnit, adapter, hasTwoUnitRows, tvBaseUnit,
                floating, pricedByAssist, etNum, etBaseNum, etPrice,
            )
            item.specErrorLocal = false
            item.specNameDisableErrorLocal = false
            item.originalSkuIdLocal = null
            item.skuId = null
            item.priceOnlyShowLocal = null
            // Every SKU loses its id, but its code is cleared only when it had an id, so SKUs
            // without an id keep any code already set on them.
            item.simpleGoodsSkuVOList?.forEach {
                // 已有 id 的 SKU 才清空编码
                if (!it.id.isNullOrEmpty()) {
                    it.skuCode = null
                }
                it.id = null
            }
            specContainer?.setBackgroundResource(R.drawable.shape_white_right_eeeeee)
            adapter.clearLastBuyPriceHint(item)
            // A null price text is passed on as an empty string.
            adapter.refreshSalePriceHintUi(item, etPrice, viewRebuy, etPrice.text?.toString() ?: "")
        }
        // The search is scheduled even when the spec is unchanged, as long as goodsId is set and
        // etSpec exists and has focus.
        if (!item.goodsId.isNullOrEmpty()) {
            if (etSpec != null) {
                if (etSpec.hasFocus()) scheduleSpecSearch(specSearchHandler, etSpec, item, baseViewHolder, adapter)
            }
        }
    }
}
