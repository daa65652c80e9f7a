/*
 * Binds each ProductUnitBean row of a goods-unit list. It shows price, unit-name, stock and
 * billing-count fields and writes every edit straight back into the bound bean. The public flags
 * (type, canOperation, specType, showBillingCount, floatingConversionEnabled) are read on every
 * bind, so callers must set them before refreshing the adapter. Rows are recycled, so each
 * EditText keeps its current TextWatcher in a view tag, and convert detaches that watcher before
 * calling setText; otherwise filling a row would write into the previously bound bean. When the
 * price, name or stock field loses focus, the matching callback fires so the owner can react to
 * the finished edit.
 */
package com.talderia.simple_order.my

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.KeyBoardUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.addInputVisibleListener
import com.talderia.simple_order.R

class SimpleGoodsUnitAdapter : BaseQuickAdapter<ProductUnitBean, BaseViewHolder>(R.layout.item_goods_unit) {
    /**
     * Only 0 shows the stock block; any other value hides it.
     */
    var type = 0
    /**
     * When false the row is in view mode: fields are disabled, hints show the empty-content text,
     * and the name and delete clicks are not registered.
     */
    var canOperation = true
    var floatingConversionEnabled = false
    var showBillingCount = false
    /**
     * Value 2 selects the spec-quick layout, which hides price and stock and widens the
     * history-spec box; any other value uses the normal layout.
     */
    var specType = 1
    /**
     * Default unit name captured when its name field gains focus, used to restore it if it is
     * cleared. This is adapter-wide state, not per row.
     */
    var defaultName = ""
    /**
     * Receives the default unit and its adapter position after its name field loses focus with an
     * accepted name.
     */
    var onUnitNameChangeListener: ((ProductUnitBean, Int) -> Unit)? = null
    /**
     * Fired only for the default unit, when its price field loses focus.
     */
    var onPriceChangeListener: ((ProductUnitBean, Int) -> Unit)? = null
    /**
     * Fired with no arguments whenever any row's stock field loses focus.
     */
    var onStockChangeListener: (() -> Unit)? = null
    var onHistoryUnitClick: (() -> Unit)? = null

    private val viewModeEmptyHint = "暂无内容"


    override fun convert(helper: BaseViewHolder, item: ProductUnitBean) {
        val etPrice = helper.getView<EditText>(R.id.et_price)
        val etUnitName = helper.getView<EditText>(R.id.et_unit_name)
        val tvUnitName = helper.getView<TextView>(R.id.tv_unit_name)
        val flUnitTag = helper.getView<FrameLayout>(R.id.fl_unit_tag)
        val ivUnitTagBg = helper.getView<ImageView>(R.id.iv_unit_tag_bg)
        val tvUnitTag = helper.getView<TextView>(R.id.tv_unit_tag)
        val etStock = helper.getView<EditText>(R.id.et_stock)
        val etBillingCount = helper.getView<EditText>(R.id.et_billing_count)
        val flUnitHistorySpec = helper.getView<FrameLayout>(R.id.fl_unit_history_spec)
        val tvUnitHistorySpec = helper.getView<TextView>(R.id.tv_unit_history_spec)

        // In view mode the hint reads as empty content rather than as an input prompt.
        val placeholder = if (canOperation) "请输入" else viewModeEmptyHint
        etPrice.hint = placeholder
        etUnitName.hint = placeholder
        etStock.hint = placeholder
        etBillingCount.hint = placeholder
        etPrice.isEnabled = canOperation
        etUnitName.isEnabled = canOperation
        etStock.isEnabled = canOperation
        etBillingCount.isEnabled = canOperation
        // setGone shows the view when the flag is true and removes it from layout when false.
        helper.setGone(R.id.view_line_billing, showBillingCount)
        helper.setGone(R.id.fl_billing_count, showBillingCount)
        val isSpecQuickUnit = specType == 2
        etPrice.visibility = if (isSpecQuickUnit) View.GONE else View.VISIBLE
        helper.getView<View>(R.id.iv_price_unit_slash).visibility = if (isSpecQuickUnit) View.GONE else View.VISIBLE
        flUnitHistorySpec.visibility = if (isSpecQuickUnit) View.VISIBLE else View.GONE

        val layoutParams = flUnitHistorySpec.layoutParams
        // Spec-quick width is a 20dp gap plus a quarter of the remaining row width, using the
        // screen width if the row is not laid out yet. Example: density 3 and width 1080 give 60 +
        // 1020/4 = 315px; otherwise the width is a fixed 68dp (204px).
        layoutParams.width = if (isSpecQuickUnit) {
            val contentWidth = helper.itemView.width.takeIf { it > 0 } ?: mContext.resources.displayMetrics.widthPixels
            val gapWidth = (20 * mContext.resources.displayMetrics.density).toInt()
            gapWidth + (contentWidth - gapWidth) / 4
        } else {
            (68 * mContext.resources.displayMetrics.density).toInt()
        }
        flUnitHistorySpec.layoutParams = layoutParams

        val unitTextLayoutParams = tvUnitHistorySpec.layoutParams
        unitTextLayoutParams.width = if (isSpecQuickUnit) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        tvUnitHistorySpec.layoutParams = unitTextLayoutParams
        tvUnitHistorySpec.visibility = if (isSpecQuickUnit && item.isDefault() == 1) View.VISIBLE else View.GONE
        tvUnitHistorySpec.setOnClickListener { onHistoryUnitClick?.invoke() }
        val unitTextGravity = if (isSpecQuickUnit) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
        etUnitName.gravity = unitTextGravity
        tvUnitName.gravity = unitTextGravity
        val tvUnitNameLayoutParams = tvUnitName.layoutParams as FrameLayout.LayoutParams
        tvUnitNameLayoutParams.width = if (isSpecQuickUnit) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        tvUnitNameLayoutParams.gravity = if (isSpecQuickUnit) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
        tvUnitName.layoutParams = tvUnitNameLayoutParams
        // The old watcher must be detached before setText, or loading this bean's value would
        // overwrite the previous bean's price.
        val oldPriceTextWatcher = etPrice.tag as? TextWatcher
        if (oldPriceTextWatcher != null) {
            etPrice.removeTextChangedListener(oldPriceTextWatcher)
        }
        // A null or empty price shows blank; any other value is formatted by MpsUtils.changeValue.
        etPrice.setText(if (item.unitSalePrice.isNullOrEmpty()) "" else MpsUtils.changeValue(item.unitSalePrice))
        val priceTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                AppUtils.checkInputValue(s, 7, 4)
                // Stores the trimmed text after the checkInputValue pass with limits 7 and 4.
                item.unitSalePrice = s?.trim().toString()
            }
        }
        etPrice.addTextChangedListener(priceTextWatcher)
        // The tag lets the next bind of this recycled view find and remove this watcher.
        etPrice.tag = priceTextWatcher
        etPrice.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && item.isDefault() == 1) {
                onPriceChangeListener?.invoke(item, helper.adapterPosition)
            }
        }
        // When the keyboard callback reports false while the field still has focus, focus is
        // cleared, so the blur handler above runs as the end of the edit.
        KeyBoardUtil().keyBoardOffListener(etPrice) {
            if (!it && etPrice.hasFocus()) {
                etPrice.clearFocus()
            }
        }

        if (item.isDefault() == 1) {
            // tag_first holds the name watcher and tag_second the layout listener from
            // addInputVisibleListener; both are detached before new ones are attached.
            val firstTag = etUnitName.getTag(R.id.tag_first)
            if (firstTag is TextWatcher) {
                etUnitName.removeTextChangedListener(etUnitName.getTag(R.id.tag_first) as TextWatcher)
                etUnitName.viewTreeObserver?.removeOnGlobalLayoutListener(etUnitName.getTag(R.id.tag_second) as ViewTreeObserver.OnGlobalLayoutListener?)
            }

            etUnitName.visibility = View.VISIBLE
            tvUnitName.visibility = View.GONE
            // The text is set before the new watcher is attached, so restoring the name writes
            // nothing back.
            etUnitName.setText(item.unitName ?: "")
            val unitTextWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    item.unitName = s?.trim().toString()

                }
            }
            etUnitName.addTextChangedListener(unitTextWatcher)
            etUnitName.setTag(R.id.tag_first, unitTextWatcher)

            // The default unit never shows the plain delete icon.
            helper.setVisible(R.id.iv_delete_unit, false)
            etUnitName.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    val currentName = etUnitName.text.toString().trim()
                    //额外单位+基础单位的商品，删除基础单位时，得先删除额外单位
                    if (data.size > 1 && currentName.isEmpty() && defaultName.isNotEmpty()) {
                        etUnitName.setText(defaultName)
                        ToastUtils.showToast(if (floatingConversionEnabled) "请先删除辅助单位，再删除基础单位" else "请先删除组合单位，再删除基础单位")
                        return@setOnFocusChangeListener
                    }
                    onUnitNameChangeListener?.invoke(item, helper.adapterPosition)
                } else {
                    defaultName = etUnitName.text.toString().trim()
                }
            }
            // The returned listener is stored under tag_second so a later bind can remove it from
            // the view tree observer.
            val second = addInputVisibleListener(helper.itemView, etUnitName) {
                etUnitName.clearFocus()
            }
            etUnitName.setTag(R.id.tag_second, second)
        } else {
            etUnitName.visibility = View.GONE
            tvUnitName.visibility = View.VISIBLE
            // An empty name shows blank while editing and the empty-content hint in view mode.
            if (item.unitName.isNullOrEmpty()) {
                tvUnitName.text = ""
                tvUnitName.hint = if (canOperation) "" else viewModeEmptyHint
            } else {
                tvUnitName.hint = ""
                tvUnitName.text = item.unitName
            }
            if (canOperation) {
                // These clicks reach the owner through the adapter's child-click listener, and
                // only in edit mode.
                helper.addOnClickListener(R.id.fl_unit_name)
                helper.addOnClickListener(R.id.iv_delete_unit)
            }
            helper.setVisible(R.id.iv_delete_unit, canOperation)
        }
        // Same detach, fill, attach and tag sequence as the price field, applied to stock.
        val oldStockTextWatcher = etStock.tag as? TextWatcher
        if (oldStockTextWatcher != null) {
            etStock.removeTextChangedListener(oldStockTextWatcher)
        }
        etStock.setText(if (item.stockNum.isNullOrEmpty()) "" else MpsUtils.changeValue(item.stockNum))
        val stockTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                AppUtils.checkInputValue(s, 7, 4)
                item.stockNum = s?.trim().toString()

            }
        }
        etStock.addTextChangedListener(stockTextWatcher)
        etStock.tag = stockTextWatcher
        etStock.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                onStockChangeListener?.invoke()
            }
        }
        KeyBoardUtil().keyBoardOffListener(etStock) {
            if (!it && etStock.hasFocus()) {
                etStock.clearFocus()
            }
        }
        // Same watcher-swap sequence, applied to billing count; this field has no focus callback.
        val oldBillingCountTextWatcher = etBillingCount.tag as? TextWatcher
        if (oldBillingCountTextWatcher != null) {
            etBillingCount.removeTextChangedListener(oldBillingCountTextWatcher)
        }
        etBillingCount.setText(if (item.billingCount.isNullOrEmpty()) "" else MpsUtils.changeValue(item.billingCount))
        val billingCountTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                AppUtils.checkInputValue(s, 7, 4)
                item.billingCount = s?.trim().toString()
            }
        }
        etBillingCount.addTextChangedListener(billingCountTextWatcher)
        etBillingCount.tag = billingCountTextWatcher
        KeyBoardUtil().keyBoardOffListener(etBillingCount) {
            if (!it && etBillingCount.hasFocus()) {
                etBillingCount.clearFocus()
            }
        }

        // The sale marker appears only in the normal layout without floating conversion.
        helper.setVisible(R.id.iv_is_sale, !floatingConversionEnabled && !isSpecQuickUnit && item.isSale() == 1)


        // The tag shows only in floating-conversion or spec-quick mode, and only for a sale or
        // price unit. In spec-quick mode without floating conversion, a price-only unit stays
        // hidden.
        flUnitTag.visibility = if (floatingConversionEnabled || isSpecQuickUnit) {
            if (item.isSale() != 1 && item.isPrice() != 1) {
                View.GONE
            } else {
                if (floatingConversionEnabled || item.isSale() == 1) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        } else {
            View.GONE
        }


        // Sale plus price gives the default text, sale alone the sale text, price alone the
        // pricing text, and neither gives an empty tag.
        val tagText = if (item.isSale() == 1 && item.isPrice() == 1) {
            "默认"
        } else {
            if (item.isSale() == 1) {
                "销售"
            } else {
                if (item.isPrice() == 1) {
                    "计价"
                } else {
                    ""
                }
            }
        }
        tvUnitTag.text = tagText
        // Only price-only units get the second color; every other case uses the first.
        val tagColor = if (item.isPrice() == 1) {
            if (item.isSale() == 1) {
                "#7468F2"
            } else {
                "#0169D3"
            }

        } else {
            "#7468F2"
        }
        val colorInt = Color.parseColor(tagColor)
        // In spec-quick mode without floating conversion, any sale unit is labelled as default
        // while keeping its computed color. Example: sale 1, price 0 gives the default text in
        // #7468F2.
        if (isSpecQuickUnit && !floatingConversionEnabled && item.isSale() == 1) {
            tvUnitTag.text = "默认"
        }
        tvUnitTag.setTextColor(colorInt)
        // The background uses the tag's RGB at alpha 26 of 255, about 10% opacity.
        ivUnitTagBg.imageTintList = ColorStateList.valueOf(Color.argb(26,Color.red(colorInt),Color.green(colorInt),Color.blue(colorInt)))

        // The stock block shows for type 0 outside spec-quick mode, but the input and divider need
        // edit mode too, so view mode shows the block without the field.
        val stockVisible = type == 0 && canOperation && !isSpecQuickUnit
        helper.getView<View>(R.id.fl_stock).visibility = if (isSpecQuickUnit) View.GONE else if (type == 0) View.VISIBLE else View.GONE
        etStock.visibility = if (stockVisible) View.VISIBLE else View.GONE
        helper.getView<View>(R.id.view_line).visibility = if (stockVisible) View.VISIBLE else View.GONE

        // With billing count shown, the billing-row delete icon replaces the regular one, only for
        // non-default units in edit mode.
        if (showBillingCount) {
            helper.setGone(R.id.iv_delete_unit, false)
            helper.setGone(R.id.iv_delete_unit_billing, canOperation && item.isDefault() != 1)
            if (canOperation && item.isDefault() != 1) {
                helper.addOnClickListener(R.id.iv_delete_unit_billing)
            }
        } else {
            helper.setGone(R.id.iv_delete_unit_billing, false)
        }

        // This runs last, so it overrides the earlier delete-icon settings. INVISIBLE keeps the
        // icon's layout space even when it is hidden.
        if (isSpecQuickUnit) {
            val ivDeleteUnit = helper.getView<ImageView>(R.id.iv_delete_unit)
            ivDeleteUnit.visibility = if (item.isDefault() == 1 || !canOperation) View.INVISIBLE else View.VISIBLE
        }


    }

}
