/*
 * Binds each ProductBean row of a quick-entry order list to its editable name, optional spec,
 * unit, quantity, optional base quantity and price fields, and writes every edit straight back
 * into the bean. On each bind, convert removes the text watchers left by the previous bind from
 * the view tags, fills the fields, then attaches fresh watchers and stores them in those tags for
 * the next bind. Quantity and price edits go through computeMoney and changeTrans, which recompute
 * transMoney and post SimpleOrderResetPriceEvent. Searches, unit pickers and price popups are
 * requested by posting EventViewSearchOrSetPrice with a numeric code. personType 1 works on
 * unitPrice and unitPriceDeal, personType 2 on costPriceLocal, and computeOrder numbers the
 * non-blank rows.
 */
package com.talderia.simple_order.order

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.constants.Constants
import com.talderia.core.data.PricePrecision
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.numMulStr
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EventViewSearchOrSetPrice
import com.talderia.simple_order.data.SimpleOrderResetPriceEvent
import org.greenrobot.eventbus.EventBus

/**
 * The row layout is chosen once, when the adapter is built, from the "multi_spec_flag" config.
 * Only the multi-spec layout has et_spec and ll_spec_container, so convert looks those two up with
 * nullable findViewById and treats their absence as "no spec row".
 */
class SimpleSaleOrderAdapter(var personType: Int) : BaseQuickAdapter<ProductBean, BaseViewHolder>(
    if (MpsUtils.hasConfigCheck("multi_spec_flag")) {
        R.layout.item_simple_sale_order_multi_spec
    } else {
        R.layout.item_simple_sale_order
    }, null
) {
    // Both colours are resolved once from the application context. They paint negative quantities
    // and below-cost prices red and everything else dark.
    val textBlack = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333)
    val textRed = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FE3D43)
    // Holds row keys, from getPriceEditKey, of rows whose price was empty on a bind while the user
    // lacked the price-edit permission. A row stays editable once it is in here, even after a
    // price has been typed. Entries are only ever added, never removed.
    private val noPermissionEditablePriceKeySet = linkedSetOf<String>()

    // Supplies the rounding mode and scale that getTransMoney passes to numMulStr. It is read from
    // the config when the adapter is built and can be replaced from outside.
    var roundMode: PricePrecision = MpsUtils.getPricePrecision()

    // Called from computeMoney only when the quantity really changed. It empties the remark and
    // tells the optional listener.
    private fun clearGenerationRemark(item: ProductBean) {
        item.generationRemark = ""
        onGenerationRemarkChanged?.invoke()
    }

    // Prefers uniqueId, then id. The fallback joins goodsId, skuId and the position. For example,
    // with both ids null, goodsId "g1", skuId null and position 3, the key is "g1_null_3". A
    // fallback key therefore changes if the row moves.
    private fun getPriceEditKey(item: ProductBean, position: Int): String {
        return item.uniqueId ?: item.id ?: "${item.goodsId}_${item.skuId}_$position"
    }

    // Priority order is: the empty-unit error, then the need-change red underline, then the grey
    // two-row style, then plain white. convert and convertClearNeedChangeHighlight share this, so
    // a cleared highlight looks the same as a fresh bind.
    private fun unitInputBackground(item: ProductBean, hasTwoUnitRows: Boolean): Int = when {
        item.sameGoodsEmptyUnitLocal -> {
            R.drawable.shape_floating_input_error
        }
        item.isNeedChange == true -> {
            R.drawable.shape_red_bottom_eeeeee
        }
        hasTwoUnitRows -> {
            R.drawable.shape_f4f4f4_right_eeeeee
        }
        else -> {
            R.drawable.shape_white_right_eeeeee
        }
    }

    // Runs on every full bind of a recycled holder. It clears old watchers, sets the field texts
    // and visibility, and only then attaches new watchers. Because of this order, the setText
    // calls during bind never reach a watcher that holds this row's item.
    override fun convert(baseViewHolder: BaseViewHolder, item: ProductBean) {
        val llItemContent = baseViewHolder.getView<View>(R.id.ll_item_content)
        llItemContent.setBackgroundResource(if (item.isNeedChange == true) R.drawable.shape_red_bottom_eeeeee else R.drawable.shape_white_bottom_eeeeee)
        val etCode = baseViewHolder.getView<View>(R.id.et_code) as EditText
        val etSpec = baseViewHolder.itemView.findViewById<EditText?>(R.id.et_spec)
        val llSpecContainer = baseViewHolder.itemView.findViewById<View?>(R.id.ll_spec_container)
        val ivDelete = baseViewHolder.getView<View>(R.id.iv_delete) as ImageView
        val tvBaseUnit = baseViewHolder.getView<View>(R.id.tv_base_unit) as EditText
        val etBaseNum = baseViewHolder.getView<View>(R.id.et_base_num) as EditText
        val tvPriceUnit = baseViewHolder.getView<View>(R.id.tv_price_unit) as TextView
        val evUnit = baseViewHolder.getView<View>(R.id.ev_unit) as EditText
        val etNum = baseViewHolder.getView<View>(R.id.et_num) as EditText
        val etPrice = baseViewHolder.getView<View>(R.id.et_price) as EditText
        val viewRebuy = baseViewHolder.getView<View>(R.id.view_rebuy)
        val tvPriceObscure = baseViewHolder.getView<View>(R.id.tv_price_obscure) as TextView
        // The DigitsKeyListener is reapplied on every bind. The later setRawInputType calls only
        // change the keyboard type and leave this listener in place.
        etPrice.keyListener = DigitsKeyListener(false, true) // 设置小数点,设置后不可输入其他字符

        val tvTotalAmount = baseViewHolder.getView<View>(R.id.tv_total_amount) as TextView
        val tvTotalAmountObscure = baseViewHolder.getView<View>(R.id.tv_total_amount_obscure) as TextView
        // This is true only when the multi-spec layout is in use.
        val hasSpec = etSpec != null
        etCode.setBackgroundResource(if (item.isNeedChange == true) R.drawable.shape_red_bottom_eeeeee else R.drawable.shape_white_right_eeeeee)
        // The old spec watcher is removed before setText. Otherwise the watcher from the previous
        // bind, which holds the previous item, would fire and copy this row's spec name into that
        // item.
        etSpec?.let { editText ->
            val oldWatcher = editText.tag as? SimpleTextWatcher
            if (oldWatcher != null) {
                editText.removeTextChangedListener(oldWatcher)
            }
            editText.setText(item.specName.orEmpty())
            llSpecContainer?.setBackgroundResource(when {
                item.isNeedChange == true -> R.drawable.shape_red_bottom_eeeeee
                item.specErrorLocal -> R.drawable.shape_floating_input_error
                else -> R.drawable.shape_white_right_eeeeee
            })
            editText.setSelection(editText.text.length)
            // A raw text input type keeps the key listener that is already set. Turning off
            // horizontal scrolling lets long names wrap inside the cell.
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT)
            editText.setHorizontallyScrolling(false)
            editText.imeOptions = EditorInfo.IME_ACTION_NEXT
            // Pressing Next on the spec field moves focus to the quantity field.
            editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    etNum.requestFocus()
                    true
                } else {
                    false
                }
            }
        }

        // When the name field loses focus, the typed name is committed as a back-fill, which can
        // unlink the goods and post code 8. The rows are then renumbered and this row and every
        // row below it are rebound, because their prefixes may shift. Gaining focus posts code 7.
        val codeFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus.not()) {
                convertSyncCodeInput(etCode, this, item, ivDelete, baseViewHolder, true)
                computeOrder()
                updateItemRange(baseViewHolder.bindingAdapterPosition, true)
            } else {
                EventBus.getDefault().post(
                    EventViewSearchOrSetPrice(7, etCode, item, baseViewHolder.adapterPosition, personType)
                )
            }
        }

        // The delete overlay appears when the item is disabled (isEnable 0) or flagged as an error
        // (isErrorLocal 1). The message below it is chosen from those same two cases.
        baseViewHolder.setGone(R.id.fl_delete, item.isEnable == 0 || item.isErrorLocal == 1)
        baseViewHolder.setText(
            R.id.tv_msg, if (item.isErrorLocal == 1) {
                "商品信息异常 点击删除"
            } else {
                "商品已下架 点击删除"
            }
        )

        // These clicks are routed to the adapter's child-click callback rather than handled here.
        baseViewHolder.addOnClickListener(R.id.iv_delete)
        baseViewHolder.addOnClickListener(R.id.fl_delete)

        // The name field is finished first, since it may still hold an uncommitted edit. Whether
        // it had focus is read beforehand because convertFinishCodeEditing clears that focus. A
        // focused field leads to code 9, otherwise code 6.
        evUnit.setOnClickListener {
            val focused = etCode.isFocused
            convertFinishCodeEditing(etCode, codeFocusChangeListener, this, baseViewHolder, item, ivDelete)

            val enabled = FloatingConversionUtils.isEnabled()
            // floatingBaseUnit is true only for an unlinked row (no goodsId) that has no assist
            // unit while floating conversion is enabled. The extra map is sent only when
            // conversion is enabled.
            val floatingBaseUnit = enabled && item.goodsId.isNullOrEmpty() && FloatingConversionUtils.assistUnit(item) == null
            val second = if (FloatingConversionUtils.isEnabled()) mapOf("floatingBaseUnit" to floatingBaseUnit) else null
            if (focused) {
                EventBus.getDefault().post(
                    EventViewSearchOrSetPrice(
                        9,
                        evUnit,
                        item,
                        baseViewHolder.adapterPosition,
                        personType,
                        second
                    )
                )
            } else {
                EventBus.getDefault().post(
                    EventViewSearchOrSetPrice(
                        6,
                        evUnit,
                        item,
                        baseViewHolder.adapterPosition,
                        personType,
                        second
                    )
                )
            }
        }

        // Tapping the base unit only requests a picker, code 6 with floatingBaseUnit true, for
        // unlinked rows under floating conversion. It always finishes name editing first.
        val tvBaseUnitClick = View.OnClickListener {
            convertFinishCodeEditing(etCode, codeFocusChangeListener, this, baseViewHolder, item, ivDelete)
            if (FloatingConversionUtils.isEnabled() && item.goodsId.isNullOrEmpty()) {
                EventBus.getDefault().post(
                    EventViewSearchOrSetPrice(
                        6,
                        tvBaseUnit,
                        item,
                        baseViewHolder.adapterPosition,
                        personType,
                        mapOf("floatingBaseUnit" to true)
                    )
                )
            }
        }
        tvBaseUnit.setOnClickListener(tvBaseUnitClick)

        // 删除按钮
        changeDelView(item, ivDelete)

        // 重新绑定前先移除旧的输入监听
        if (etCode.tag is SimpleTextWatcher) {
            etCode.removeTextChangedListener(etCode.tag as TextWatcher)
            etNum.removeTextChangedListener(etNum.tag as TextWatcher)
            etPrice.removeTextChangedListener(etPrice.tag as TextWatcher)
            evUnit.removeTextChangedListener(evUnit.tag as TextWatcher)
        }
        val oldBaseWatcher = etBaseNum.tag as? SimpleTextWatcher
        if (oldBaseWatcher != null) {
            etBaseNum.removeTextChangedListener(oldBaseWatcher)
        }

        // Floating conversion shows two unit and quantity rows only when the assist and base unit
        // names are both present and differ. For example, "box" and "piece" give two rows, while
        // "piece" and "piece" give one.
        val isFloatingConversion = FloatingConversionUtils.isEnabled()
        // 辅单位与基本单位不同时展示两行单位/数量
        val isFloatingFlow = isFloatingConversion && !item.assistUnitName.isNullOrEmpty() &&
            !item.baseUnitName.isNullOrEmpty() && item.assistUnitName != item.baseUnitName
        val baseRowHeight = baseViewHolder.itemView.resources.getDimensionPixelSize(R.dimen.tab_height)
        // For example, with a tab_height of 44 px, a two-row item with a spec gets values 88 px
        // high and a minimum item height of 132 px.
        val valuesHeight = if (isFloatingFlow) baseRowHeight * 2 else baseRowHeight
        llItemContent.minimumHeight = valuesHeight + if (hasSpec) baseRowHeight else 0
        // When a spec row sits under the name, the name cell is one row high. Otherwise it spans
        // the full height of the values block.
        etCode.minimumHeight = if (hasSpec) baseRowHeight else valuesHeight
        val itemValuesView = baseViewHolder.itemView.findViewById<View?>(R.id.ll_item_values)
        itemValuesView?.let { valuesView ->
            val lp = valuesView.layoutParams
            lp.height = valuesHeight
            valuesView.layoutParams = lp
        }

        // In the two-row layout the top unit is the assist unit, and tvBaseUnit shows the base
        // unit below it. A single-row floating layout shows baseUnitName, falling back to
        // unitName. Without conversion, unitName is shown.
        val floatingUnitName = when {
            isFloatingConversion && isFloatingFlow -> item.assistUnitName
            isFloatingConversion -> item.baseUnitName ?: item.unitName
            else -> item.unitName
        }
        baseViewHolder.setText(R.id.ev_unit, floatingUnitName)
        tvBaseUnit.visibility = if (isFloatingFlow) View.VISIBLE else View.GONE
        etBaseNum.visibility = if (isFloatingFlow) View.VISIBLE else View.GONE
        tvBaseUnit.setText(item.baseUnitName.orEmpty())
        // The base unit can only be tapped in the two-row layout and only for unlinked rows.
        tvBaseUnit.isClickable = isFloatingFlow && item.goodsId.isNullOrEmpty()
        evUnit.setBackgroundResource(unitInputBackground(item, isFloatingFlow))
        tvBaseUnit.setBackgroundResource(if (item.isNeedChange == true) R.drawable.shape_red_bottom_eeeeee else R.drawable.shape_white_right_eeeeee)
        tvPriceUnit.visibility = if (isFloatingFlow) View.VISIBLE else View.GONE
        tvPriceUnit.text = if (isFloatingFlow) "/${item.floatingPriceUnitName.orEmpty()}" else ""
        // The "/unit" label sits inside the price field, so 28 dp of right padding leaves room for
        // it. Otherwise the right padding mirrors the left.
        etPrice.setPadding(etPrice.paddingLeft, etPrice.paddingTop, if (isFloatingFlow) UIUtils.dip2px(GlobalApplication.getContext(), 28f) else etPrice.paddingLeft, etPrice.paddingBottom)

        // For example, orderLocal "3" gives the prefix "3、". Blank rows, for which isShowOrder is
        // false, get no prefix.
        val orderPrefix = if (isShowOrder(item) && !item.orderLocal.isNullOrEmpty()) {
            "${item.orderLocal}、"
        } else null
        // The prefix filter runs first. The 32-character limit counts the prefix too, so "12、"
        // leaves 29 characters for the name.
        etCode.filters = arrayOf(
            orderPrefixFilter(orderPrefix),
            InputFilter.LengthFilter(32)
        )
        // setText also passes through the prefix filter, so whenever there is a prefix the text
        // must start with it or it would be rejected. A name that already starts with "3、" is kept
        // as is, and any other name gets "3、" added in front.
        when {
            orderPrefix != null && !item.goodsName.isNullOrEmpty() && item.goodsName!!.startsWith(orderPrefix) -> {
                etCode.setText(item.goodsName)
            }
            orderPrefix != null -> {
                etCode.setText("$orderPrefix${item.goodsName.orEmpty()}")
            }
            else -> {
                etCode.setText(item.goodsName)
            }
        }
        etCode.setSelection(etCode.text.length)
        etCode.setRawInputType(InputType.TYPE_CLASS_TEXT)
        etCode.imeOptions = EditorInfo.IME_ACTION_NEXT
        etCode.setHorizontallyScrolling(false)
        // Pressing Next moves to the spec field when the layout has one, otherwise to the quantity
        // field.
        etCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (hasSpec) {
                    etSpec?.requestFocus()
                } else {
                    etNum.requestFocus()
                }
                true
            } else {
                false
            }
        }

        // Under floating conversion the quantity field shows the assist quantity in the two-row
        // layout and the base quantity in the one-row layout. Without conversion it shows
        // item.num.
        val numText = if (isFloatingConversion) {
            if (isFloatingFlow) item.floatingAssistNum else item.floatingBaseNum
        } else {
            item.num
        }
        // The text is formatted through changeValue unless checkPriceResetZero holds for it, in
        // which case the raw text is shown.
        etNum.setText(if (!MpsUtils.checkPriceResetZero(numText)) MpsUtils.changeValue(numText) else numText)
        etBaseNum.setText(if (item.floatingBaseNum.isNullOrEmpty()) "" else MpsUtils.changeValue(item.floatingBaseNum))
        etNum.setSelection(etNum.text.length)
        etBaseNum.setSelection(etBaseNum.text.length)
        // This value is computed once per bind and captured by every watcher below. It changes
        // only on the next bind.
        val isPricedByAssist = isFloatingConversion && FloatingConversionUtils.isPricedByAssist(item)
        convertRefreshFloatingInputValidationUi(isFloatingConversion, item, isPricedByAssist, this, isFloatingFlow, etNum, etBaseNum, etPrice)
        MpsUtils.setEditTextAutoSize(etNum)

        val amountColor = amountColor(item)
        tvTotalAmount.setTextColor(amountColor)
        tvTotalAmountObscure.setTextColor(amountColor)
        baseViewHolder.setGone(R.id.view_remark, OrderProductMergeUtil.hasProductRemark(item))
        // Below-cost hints apply only to personType 1. belowCostLocal is overwritten on every
        // bind, and is false for any other personType.
        val isBelowCostPrice = personType == 1 && MpsUtils.shouldShowBelowCostPriceHint() && item.isBelowCostPrice()
        item.belowCostLocal = isBelowCostPrice

        // 控制上次售价的可见性
        if (Constants.getSystemConfigMap()["simple_sale_selection_with_price"] == "2") {
            baseViewHolder.setGone(R.id.view_rebuy, item.isNotFillRecentlySalePriceLocal || isBelowCostPrice)
        } else {
            baseViewHolder.setGone(R.id.view_rebuy, !item.recentlySalePrice.isNullOrEmpty() || isBelowCostPrice)
        }
        viewRebuy.setBackgroundResource(if (isBelowCostPrice) R.drawable.shape_right_tip_red else R.drawable.shape_right_tip)
        // A single tap can post both the below-cost event (code 12) and the price popup event
        // (code 2).
        viewRebuy.setOnClickListener {
            if (MpsUtils.shouldShowBelowCostPriceHint()) {
                postBelowCostHintChangeEvent(etPrice, item, baseViewHolder.adapterPosition)
            }
            if (item.hasLastBuyPriceHint()) {
                postPricePopFocusEvent(etPrice, item, baseViewHolder.adapterPosition, viewRebuy.visibility == View.VISIBLE)
            }
        }
        when (personType) {
            1 -> {
                // Sales rows display unitPriceDeal, while the price watcher below writes edits
                // into unitPrice.
                etPrice.setText(item.unitPriceDeal)
                etPrice.setTextColor(if (isBelowCostPrice) textRed else textBlack)
                etPrice.visibility = View.VISIBLE
                tvPriceObscure.visibility = View.GONE

                tvTotalAmount.visibility = View.VISIBLE
                tvTotalAmountObscure.visibility = View.GONE
            }
            // The price and amount are masked when the user lacks cost-price permission and
            // isShowCostPrice is false, unless the cost price is empty. A row whose name, unit and
            // quantity fields are all empty shows blanks, and any other row shows "***". These
            // checks read the texts set above, so they must come after those setText calls.
            2 -> {
                val costPriceStr = item.getCostPriceValue()
                val isShowCostPrice = costPriceStr.isEmpty() || item.isShowCostPrice
                etPrice.setText(costPriceStr)

                if (MpsUtils.hasCostPricePower().not() && !isShowCostPrice) {
                    if (etCode.text.isNullOrEmpty() && evUnit.text.isNullOrEmpty() && etNum.text.isNullOrEmpty()) {
                        tvPriceObscure.text = ""
                        tvTotalAmountObscure.text = ""
                    } else {
                        tvPriceObscure.text = "***"
                        tvTotalAmountObscure.text = "***"
                    }
                    etPrice.visibility = View.GONE
                    tvPriceObscure.visibility = View.VISIBLE
                    tvTotalAmount.visibility = View.GONE
                    tvTotalAmountObscure.visibility = View.VISIBLE
                } else {
                    etPrice.visibility = View.VISIBLE
                    tvPriceObscure.visibility = View.GONE
                    tvTotalAmount.visibility = View.VISIBLE
                    tvTotalAmountObscure.visibility = View.GONE
                }
            }
        }

        etPrice.setSelection(etPrice.text.length)
        MpsUtils.setEditTextAutoSize(etPrice)

        tvTotalAmount.text = amountText(item)

        // The Handler is stored under a keyed tag so the same one is reused across rebinds of this
        // view. That way removeCallbacksAndMessages can also cancel a search scheduled by a
        // previous bind.
        val handler = etCode.getTag(259725582) as? Handler ?: Handler(Looper.getMainLooper()).also { h ->
            etCode.setTag(259725582, h)
        }
        // The need-change highlight is cleared on any change, but a search is scheduled only while
        // the field has focus, so programmatic changes never search. Each keystroke cancels the
        // pending search. Typing "a", "ap", "app" within 500 ms runs one search for "app" as a
        // live search (code 1).
        val textWatcherFinalPrice = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                convertClearNeedChangeHighlight(item, llItemContent, etCode, llSpecContainer, evUnit, this@SimpleSaleOrderAdapter, isFloatingFlow, tvBaseUnit, isFloatingConversion, isPricedByAssist, etNum, etBaseNum, etPrice)
                if (!etCode.hasFocus()) return
                val finalStr = stripOrderPrefix(s?.toString()?.trim().orEmpty(), item)
                // 输入停顿后再按名称搜索商品
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    if (etCode.hasFocus()) {
                        searchName(ivDelete, etCode, baseViewHolder, finalStr, item, false)
                    }
                }, 500)
            }
        }
        etCode.addTextChangedListener(textWatcherFinalPrice)
        etCode.setOnFocusChangeListener(codeFocusChangeListener)
        etCode.setTag(textWatcherFinalPrice)
        val specSearchHandler = etSpec?.getTag(-54532937) as? Handler ?: Handler(Looper.getMainLooper()).also { h ->
            etSpec?.setTag(-54532937, h)
        }
        // The trimmed spec text is written straight into the item. A spec search is scheduled only
        // while the field has focus and the row is linked to goods.
        val specTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                item.specName = s?.toString()?.trim()
                convertClearNeedChangeHighlight(item, llItemContent, etCode, llSpecContainer, evUnit, this@SimpleSaleOrderAdapter, isFloatingFlow, tvBaseUnit, isFloatingConversion, isPricedByAssist, etNum, etBaseNum, etPrice)
                if (etSpec?.hasFocus() == true && item.goodsId.isNullOrEmpty().not()) {
                    convertScheduleSpecSearch(specSearchHandler, etSpec, item, baseViewHolder, this@SimpleSaleOrderAdapter)
                }
            }
        }
        etSpec?.let { editText ->
            editText.addTextChangedListener(specTextWatcher)
            editText.setTag(specTextWatcher)
            // Gaining focus schedules a delayed spec search for linked rows. Losing focus cancels
            // any pending search and posts code 13 at once.
            editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    if (item.goodsId.isNullOrEmpty().not()) {
                        convertScheduleSpecSearch(specSearchHandler, editText, item, baseViewHolder, this@SimpleSaleOrderAdapter)
                    }
                } else {
                    specSearchHandler.removeCallbacksAndMessages(null)
                    EventBus.getDefault().post(
                        EventViewSearchOrSetPrice(13, view as EditText, item, baseViewHolder.adapterPosition, personType)
                    )
                }
            }
        }

        val textWatcherUnit = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                convertClearNeedChangeHighlight(item, llItemContent, etCode, llSpecContainer, evUnit, this@SimpleSaleOrderAdapter, isFloatingFlow, tvBaseUnit, isFloatingConversion, isPricedByAssist, etNum, etBaseNum, etPrice)
            }
        }
        // After the unit field loses focus it becomes non-focusable and hides its cursor, so later
        // taps go to its click listener instead of giving it focus.
        evUnit.setOnFocusChangeListener { _: View?, hasFocus: Boolean ->
            if (hasFocus.not()) {
                evUnit.setFocusable(false)
                evUnit.setCursorVisible(false)
                evUnit.setFocusableInTouchMode(false)
            }
        }
        evUnit.addTextChangedListener(textWatcherUnit)
        evUnit.setTag(textWatcherUnit)

        val baseUnitTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                convertClearNeedChangeHighlight(item, llItemContent, etCode, llSpecContainer, evUnit, this@SimpleSaleOrderAdapter, isFloatingFlow, tvBaseUnit, isFloatingConversion, isPricedByAssist, etNum, etBaseNum, etPrice)
            }
        }

        tvBaseUnit.setOnFocusChangeListener { _: View?, hasFocus: Boolean ->
            if (hasFocus.not()) {
                tvBaseUnit.setFocusable(false)
                tvBaseUnit.setCursorVisible(false)
                tvBaseUnit.setFocusableInTouchMode(false)
            }
        }
        // The old base-unit watcher is looked up through the tag, the same way as for the other
        // fields.
        val oldBaseUnitWatcher = tvBaseUnit.tag as? SimpleTextWatcher
        if (oldBaseUnitWatcher != null) {
            tvBaseUnit.removeTextChangedListener(oldBaseUnitWatcher)
        }
        tvBaseUnit.addTextChangedListener(baseUnitTextWatcher)
        tvBaseUnit.setTag(baseUnitTextWatcher)

        // 编辑后价格
        val priceTextWatcherFinalPrice = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                val priceInput = s?.toString()?.trim().orEmpty()
                if (etPrice.hasFocus()) {
                    priceTextFocusAndChanged = true
                }
                convertClearNeedChangeHighlight(item, llItemContent, etCode, llSpecContainer, evUnit, this@SimpleSaleOrderAdapter, isFloatingFlow, tvBaseUnit, isFloatingConversion, isPricedByAssist, etNum, etBaseNum, etPrice)
                if (personType == 2) {
                    item.costPriceLocal = priceInput
                } else {
                    item.unitPrice = priceInput
                }
                changeTrans(item, tvTotalAmount, tvTotalAmountObscure, true, baseViewHolder.adapterPosition)
                if (personType == 1) {
                    refreshSalePriceHintUi(item, etPrice, viewRebuy, priceInput)
                    if (etPrice.hasFocus()) {
                        postPricePopContentRefreshEvent(etPrice, item, baseViewHolder.adapterPosition)
                    }
                }
            }
        }
        etPrice.addTextChangedListener(priceTextWatcherFinalPrice)
        // On focus, the priority is: a last-buy price hint posts code 2, otherwise a below-cost
        // typed price posts code 12, otherwise code 3 is posted with no view or item. Losing focus
        // always posts code 3. The below-cost check uses the current text, not the stored price.
        etPrice.setOnFocusChangeListener { _: View, hasFocus: Boolean ->
            if (hasFocus) {
                priceTextFocusAndChanged = false
            }
            if (hasFocus) {
                val isBelowCostPriceInput = personType == 1 && MpsUtils.shouldShowBelowCostPriceHint() && item.isBelowCostPrice(etPrice.text.toString().trim())
                if (item.hasLastBuyPriceHint()) {
                    EventBus.getDefault().post(
                        EventViewSearchOrSetPrice(
                            2,
                            etPrice,
                            item,
                            baseViewHolder.adapterPosition,
                            personType,
                            hashMapOf("isViewRebuyVisible" to (viewRebuy.visibility == View.VISIBLE))
                        )
                    )
                } else if (isBelowCostPriceInput) {
                    postBelowCostHintChangeEvent(etPrice, item, baseViewHolder.adapterPosition)
                } else {
                    EventBus.getDefault().post(EventViewSearchOrSetPrice(3, null, null, null, personType))
                }

            } else {
                EventBus.getDefault().post(EventViewSearchOrSetPrice(3, null, null, null, personType))
            }
        }
        etPrice.setTag(priceTextWatcherFinalPrice)
        // The permission key checked depends on personType: "appPurchase_600010" for 2 and
        // "appOrder_200010" otherwise.
        val priceEditableByPermission = if (personType == 2) {
            MpsUtils.hasPermissionCheck("appPurchase_600010")
        } else {
            MpsUtils.hasPermissionCheck("appOrder_200010")
        }
        val priceEditKey = getPriceEditKey(item, baseViewHolder.adapterPosition)
        val defaultPrice = if (personType == 2) item.costPriceLocal else item.unitPrice
        // 无改价权限时，初次绑定时价格为空的行允许继续编辑价格
        if (!priceEditableByPermission && defaultPrice.isNullOrEmpty()) {
            noPermissionEditablePriceKeySet.add(priceEditKey)
        }
        val canEditPriceWithoutPermission = if (priceEditableByPermission) {
            true
        } else {
            defaultPrice.isNullOrEmpty() || noPermissionEditablePriceKeySet.contains(priceEditKey)
        }
        // A read-only price gets TYPE_NULL and no soft keyboard on focus. The field can still take
        // focus, so the popup events above still fire.
        if (canEditPriceWithoutPermission) {
            etPrice.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            etPrice.showSoftInputOnFocus = true
        } else {
            etPrice.setRawInputType(InputType.TYPE_NULL)
            etPrice.showSoftInputOnFocus = false
        }
        // 编辑后数量
        val textWatcherFinalCount = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (etNum.hasFocus()) {
                    numTextFocusAndChanged = true
                }
                computeMoney(baseViewHolder, item, s?.toString().orEmpty())
                if (isFloatingConversion) {
                    convertRefreshFloatingInputValidationUi(isFloatingConversion, item, isPricedByAssist, this@SimpleSaleOrderAdapter, isFloatingFlow, etNum, etBaseNum, etPrice)
                }
            }
        }

        // Gaining focus resets the edit flag, selects the whole text and posts code 5. If the
        // field is left holding only "-", the quantity is set to null and the amount is
        // recomputed, instead of keeping "-".
        etNum.setOnFocusChangeListener { _: View?, hasFocus: Boolean ->
            if (hasFocus) {
                numTextFocusAndChanged = false
                selectAllText(etNum)
                EventBus.getDefault().post(
                        EventViewSearchOrSetPrice(5, etNum, item, baseViewHolder.adapterPosition, personType)
                )
            } else {
                if (!hasFocus && etNum.text.toString() == "-") {
                    item.num = null
                    changeTrans(item, tvTotalAmount, tvTotalAmountObscure, true, baseViewHolder.adapterPosition)
                }
            }

        }
        etNum.setOnClickListener {
            selectAllText(etNum)
        }
        etNum.addTextChangedListener(textWatcherFinalCount)
        etNum.setTag(textWatcherFinalCount)

        // The trimmed text is stored as floatingBaseNum without recomputing the amount. Only the
        // validation look is refreshed.
        val baseNumWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                item.floatingBaseNum = s?.toString()?.trim()
                if (isFloatingConversion) {
                    convertRefreshFloatingInputValidationUi(isFloatingConversion, item, isPricedByAssist, this@SimpleSaleOrderAdapter, isFloatingFlow, etNum, etBaseNum, etPrice)
                }
            }
        }
        etBaseNum.setOnFocusChangeListener { _: View?, hasFocus: Boolean ->
            if (hasFocus) {
                selectAllText(etBaseNum)
            }
        }
        etBaseNum.setOnClickListener {
            selectAllText(etBaseNum)
        }
        etBaseNum.addTextChangedListener(baseNumWatcher)
        etBaseNum.setTag(baseNumWatcher)
    }

    // The order prefix is removed with replaceFirst. Because the prefix filter keeps the text
    // starting with the prefix, the first occurrence is normally the leading one. The result is
    // committed as a back-fill, with isBackFill set to true.
    private fun convertSyncCodeInput(
        etCode: EditText,
        adapter: SimpleSaleOrderAdapter,
        item: ProductBean,
        ivDelete: ImageView,
        baseViewHolder: BaseViewHolder,
        shouldPostEvent: Boolean
    ) {
        val goodsName = etCode.text.toString().trim().let {
            if (adapter.isShowOrder(item) && item.orderLocal.isNullOrEmpty().not()) {
                it.replaceFirst("${item.orderLocal}、", "")
            } else {
                it
            }
        }
        adapter.searchName(ivDelete, etCode, baseViewHolder, goodsName, item, true, shouldPostEvent)
    }

    // If this row's name field has focus, its text is committed without an event. Its focus
    // listener is detached while focus is cleared so the listener does not commit again and post
    // code 8, then it is put back. The rows are renumbered and rebound from this row. If another
    // row's name field has focus, clearing it runs that row's own listener, which commits it.
    private fun convertFinishCodeEditing(
        etCode: EditText,
        codeFocusChangeListener: View.OnFocusChangeListener,
        adapter: SimpleSaleOrderAdapter,
        baseViewHolder: BaseViewHolder,
        item: ProductBean,
        ivDelete: ImageView
    ) {
        if (etCode.isFocused) {
            convertSyncCodeInput(etCode, adapter, item, ivDelete, baseViewHolder, false)
            etCode.onFocusChangeListener = null
            etCode.clearFocus()
            etCode.onFocusChangeListener = codeFocusChangeListener
            adapter.computeOrder()
            adapter.updateItemRange(baseViewHolder.bindingAdapterPosition, true)
        } else {
            val recyclerView = adapter.recyclerView
            val focusView = recyclerView?.findFocus()
            if (focusView is EditText && focusView.id == R.id.et_code) {
                focusView.clearFocus()
                adapter.hideKeyboard(focusView)
            }
        }
        adapter.hideKeyboard(etCode)
    }

    // Errors are marked only when floating conversion is on and the item reports
    // floatingInfoInvalid. The assist quantity is required only when pricing is by assist unit.
    // For example, two rows, priced by assist, with an empty floatingAssistNum give etNum the grey
    // error style. In one-row mode etNum holds the base quantity, so it shows the base-quantity
    // error.
    private fun convertRefreshFloatingInputValidationUi(
        isFloatingConversion: Boolean,
        item: ProductBean,
        isPricedByAssist: Boolean,
        adapter: SimpleSaleOrderAdapter,
        hasTwoUnitRows: Boolean,
        etNum: EditText,
        etBaseNum: EditText,
        etPrice: EditText
    ) {
        val inputRequired = isFloatingConversion && item.floatingInfoInvalid
        val assistNumError = inputRequired && isPricedByAssist && item.floatingAssistNum.isNullOrEmpty()
        val baseNumError = inputRequired && item.floatingBaseNum.isNullOrEmpty()
        val priceError = if (inputRequired) {
            if (adapter.personType == 2) item.costPriceLocal.isNullOrEmpty() else item.unitPrice.isNullOrEmpty()
        } else {
            false
        }
        // The upper quantity field shows the assist error in two-row mode and the base error
        // otherwise.
        val displayNumError = if (hasTwoUnitRows) assistNumError else baseNumError

        etNum.setBackgroundResource(
            when {
                item.isNeedChange == true -> R.drawable.shape_red_bottom_eeeeee
                displayNumError && hasTwoUnitRows -> R.drawable.shape_floating_input_error_f4f4f4
                displayNumError -> R.drawable.shape_floating_input_error
                hasTwoUnitRows -> R.drawable.shape_f4f4f4_right_eeeeee
                else -> R.drawable.shape_white_right_eeeeee
            }
        )
        etBaseNum.setBackgroundResource(
            when {
                item.isNeedChange == true -> R.drawable.shape_red_bottom_eeeeee
                baseNumError -> R.drawable.shape_floating_input_error
                else -> R.drawable.shape_white_right_eeeeee
            }
        )
        etPrice.setBackgroundResource(
            when {
                item.isNeedChange == true -> R.drawable.shape_red_bottom_eeeeee
                priceError -> R.drawable.shape_floating_input_error
                else -> R.drawable.shape_white_right_eeeeee
            }
        )

        // Negative values turn red. For example, "-2" is red while "0" and "3" stay dark. In
        // two-row mode the upper field checks the assist quantity.
        val numToValidate = if (isFloatingConversion) {
            if (hasTwoUnitRows) item.floatingAssistNum else item.floatingBaseNum
        } else {
            item.num
        }
        val isNumNegative = MpsUtils.toDouble(numToValidate) < 0
        val isBaseNumNegative = MpsUtils.toDouble(item.floatingBaseNum) < 0

        etNum.setTextColor(if (isNumNegative) adapter.textRed else adapter.textBlack)
        etBaseNum.setTextColor(if (isBaseNumNegative) adapter.textRed else adapter.textBlack)
    }

    // Takes effect only on the first edit after a row was marked for change. It clears the flag
    // and repaints every field, using the same priorities as a fresh bind so error styles return
    // where they apply. Later calls do nothing.
    private fun convertClearNeedChangeHighlight(
        item: ProductBean,
        llItemContent: View,
        etCode: EditText,
        llSpecContainer: View?,
        evUnit: EditText,
        adapter: SimpleSaleOrderAdapter,
        hasTwoUnitRows: Boolean,
        tvBaseUnit: EditText,
        isFloatingConversion: Boolean,
        isPricedByAssist: Boolean,
        etNum: EditText,
        etBaseNum: EditText,
        etPrice: EditText
    ) {
        if (item.isNeedChange == true) {
            item.isNeedChange = false
            llItemContent.setBackgroundResource(R.drawable.shape_white_bottom_eeeeee)
            etCode.setBackgroundResource(R.drawable.shape_white_right_eeeeee)
            llSpecContainer?.setBackgroundResource(
                when {
                    item.specErrorLocal -> R.drawable.shape_floating_input_error
                    else -> R.drawable.shape_white_right_eeeeee
                }
            )
            evUnit.setBackgroundResource(adapter.unitInputBackground(item, hasTwoUnitRows))
            tvBaseUnit.setBackgroundResource(R.drawable.shape_white_right_eeeeee)
            convertRefreshFloatingInputValidationUi(
                isFloatingConversion,
                item,
                isPricedByAssist,
                adapter,
                hasTwoUnitRows,
                etNum,
                etBaseNum,
                etPrice
            )
        }
    }

    // A non-empty payload other than "compute_price" causes no rebinding at all. "compute_price"
    // rebinds in full, then forces the amount to be recomputed and broadcast with needRefresh
    // false.
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else if ("compute_price" == payloads[0]) {
            val item = mData[position]
            convert(holder, item)
            computeMoney(holder, item, item.num ?: "", true, false)
        }
    }

    /**
     * 确认数量的金额
     * @param baseViewHolder
     * @param item
     * @param isSameValueUpdate true：不管如何都需要更新数据；false：数量没有真正变化则不更新
     * @param needRefresh 是否需要更新适配器
     */
    fun computeMoney(baseViewHolder: BaseViewHolder, item: ProductBean, num: String, isSameValueUpdate: Boolean = false, needRefresh: Boolean = true) {

        val etNum = baseViewHolder.getView<View>(R.id.et_num) as EditText
        val tvTotalAmount = baseViewHolder.getView<View>(R.id.tv_total_amount) as TextView
        val tvTotalAmountObscure = baseViewHolder.getView<View>(R.id.tv_total_amount_obscure) as TextView
        MpsUtils.setEditTextAutoSize(etNum)
        val numStr = num.trim()
        //比较之前数字去除0值后是否相等
        val hasChanged = MpsUtils.toDouble(item.num) != MpsUtils.toDouble(numStr)
        item.num = numStr
        if (hasChanged) {
            clearGenerationRemark(item)
        }
        if (isSameValueUpdate || hasChanged) {
            changeTrans(item, tvTotalAmount, tvTotalAmountObscure, needRefresh, baseViewHolder.adapterPosition)
        }
    }

    // Set to true when the field is edited while it has focus, and reset to false when it gains
    // focus. They are public so code outside this class can read them.
    var numTextFocusAndChanged = false
    var priceTextFocusAndChanged = false

    // hasFilledCommodity turns true once the row has had a goodsId and never turns back. Renaming
    // a linked row, unless it has a national barcode, unlinks it: ids, committed name, last-price
    // hints and SKU codes are cleared. Live typing posts code 1. A back-fill posts code 8 only for
    // rows never linked, so a once-linked row that gets renamed and then loses focus posts
    // nothing.
    private fun searchName(ivDelete: ImageView, etCode: EditText, baseViewHolder: BaseViewHolder, finalStr: String, item: ProductBean, isBackFill: Boolean, shouldPostEvent: Boolean = true) {
        if (item.hasFilledCommodity.not()) {
            if (item.goodsId.isNullOrEmpty().not()) {
                item.hasFilledCommodity = true
            }
        }
        // 名称被改动后解除已关联的商品（国标条码商品除外）
        if (item.goodsId.isNullOrEmpty().not() && item.goodsName != finalStr && item.isNationalGoodsBarCode != true) {
            item.goodsId = null
            item.skuId = null
            item.committedGoodsName = null
            clearLastBuyPriceHint(item)
            item.simpleGoodsSkuVOList?.forEach {
                it.skuCode = null
                it.id = null
            }
        }

        item.goodsName = finalStr
        changeDelView(item, ivDelete)
        if (shouldPostEvent && (!isBackFill || !item.hasFilledCommodity)) {
            EventBus.getDefault().post(
                EventViewSearchOrSetPrice(
                    if (isBackFill) 8 else 1,
                    etCode,
                    item,
                    baseViewHolder.adapterPosition,
                    personType
                )
            )
        }

    }

    // isFocusable is set before requestFocus because requesting focus on a non-focusable view
    // fails. The soft keyboard is shown through the host activity's InputMethodManager.
    private fun showEdit(etCode: EditText) {
        etCode.isFocusable = true
        etCode.requestFocus()
        etCode.isFocusableInTouchMode = true
        etCode.setSelection(etCode.getText().length)
        (mContext as BaseActivity?)?.let { context ->
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(etCode, 0)
        }
    }

    // Posting, even with no delay, runs the selection after the current touch or focus handling
    // finishes. The framework's own cursor placement from that same event therefore does not undo
    // it.
    private fun selectAllText(editText: EditText) {
        Handler(Looper.getMainLooper()).postDelayed({
            editText.setSelection(0, editText.text?.length ?: 0)
            editText.isCursorVisible = true
            editText.requestFocus()
        }, 0)
    }

    // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
    private fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * 垃圾桶控制控制
     */
    fun changeDelView(item: ProductBean, ivDelete: ImageView) {
        val price = when (personType) {
            1 -> item.unitPrice
            2 -> item.costPriceLocal
            else -> item.unitPrice
        }
        ivDelete.visibility = if (item.goodsName.isNullOrEmpty() && item.num == null && price.isNullOrEmpty()) View.GONE else View.VISIBLE
    }


    /**
     * 刷新合计价格
     */
    internal fun changeTrans(item: ProductBean, tvTotalAmount: TextView, tvTotalAmountObscure: TextView, needRefresh: Boolean = true, position: Int? = null) {
        val transMoney = amountPrice(item)

        item.transMoney = if (transMoney.isNullOrEmpty()) {
            null
        } else {
            getTransMoney(transMoney, item.num.isNullOrEmpty().let {
                if (it) {
                    "0"
                } else {
                    item.num
                }
            })
        }
        val amountColor = amountColor(item)
        tvTotalAmount.text = amountText(item)
        tvTotalAmount.setTextColor(amountColor)
        tvTotalAmountObscure.setTextColor(amountColor)
        if (personType == 2 && MpsUtils.hasCostPricePower().not() && !item.costPriceLocal.isNullOrEmpty() && !item.isShowCostPrice) {
            tvTotalAmount.visibility = View.GONE
            tvTotalAmountObscure.visibility = View.VISIBLE
        } else {
            tvTotalAmount.visibility = View.VISIBLE
            tvTotalAmountObscure.visibility = View.GONE
        }
        EventBus.getDefault().post(SimpleOrderResetPriceEvent(item, needRefresh, personType, position))
    }

    // Every personType other than 2 uses unitPrice.
    private fun amountPrice(item: ProductBean): String? = when (personType) {
        2 -> item.costPriceLocal
        else -> item.unitPrice
    }

    // The amount stays blank while there is no price, even if transMoney holds an older value.
    private fun amountText(item: ProductBean) = when (amountPrice(item)) {
        null, "" -> ""
        else -> MpsUtils.changeValue(item.transMoney)
    }

    // The amount is red when a price is present and transMoney does not compare as at least zero,
    // for example "-3". An absent price always gives dark text.
    private fun amountColor(item: ProductBean): Int {
        val colorRes = if (!amountPrice(item).isNullOrEmpty() && !(MpsUtils.toDouble(item.transMoney) >= 0)) {
            R.color.color_FE3D43
        } else {
            R.color.color_333333
        }
        return UIUtils.getColor(GlobalApplication.getContext(), colorRes)
    }

    // The product from numMulStr is rounded with the current roundMode's rule and scale, then
    // formatted by changeValue.
    fun getTransMoney(price: String?, num: String?): String? {
        return MpsUtils.changeValue(numMulStr(price, num, roundMode.round, roundMode.scale))
    }

    // The two positions are swapped and a move is notified, which matches a one-step drag. Row
    // numbers are not recomputed here.
    fun moveItem(from: Int, to: Int) {
        java.util.Collections.swap(data, from, to)
        notifyItemMoved(from, to)
    }


    // Numbering starts at 1 and counts only rows that pass isShowOrder. For example, rows [A,
    // blank, B] become A "1" and B "2", while the blank row keeps its old orderLocal but shows no
    // prefix. Nothing is notified, so callers must rebind.
    fun computeOrder(dataList: List<ProductBean>? = null) {
        var order = 1
        (dataList ?: data).forEach {
            if (isShowOrder(it)) {
                it.orderLocal = order.toString()
                order++
            }
        }
    }

    // Notifying the RecyclerView while it computes layout throws IllegalStateException, so in that
    // case the refresh is posted to run afterwards.
    fun updateOrder() {
        computeOrder()
        val recyclerView = recyclerView
        if (recyclerView != null && recyclerView.isComputingLayout) {
            recyclerView.post { this.notifyDataSetChanged() }
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * 只显示商品名称，不包含序号文字
     */
    fun stripOrderPrefix(fullText: String, item: ProductBean): String {
        val prefix = if (isShowOrder(item) && !item.orderLocal.isNullOrEmpty()) "${item.orderLocal}、" else null
        return if (prefix != null && fullText.startsWith(prefix)) {
            fullText.removePrefix(prefix)
        } else {
            fullText
        }
    }

    // 拒绝会删除或改动序号前缀的输入
    private fun orderPrefixFilter(prefix: String?): InputFilter {
        return InputFilter { source, start, end, dest, dstart, dend ->
            if (prefix.isNullOrEmpty()) return@InputFilter null

            val incoming = source.subSequence(start, end).toString()
            val nextText = StringBuilder(dest).replace(dstart, dend, incoming).toString()
            if (nextText.length < prefix.length || !nextText.startsWith(prefix)) {
                if (dstart == dend) "" else dest.subSequence(dstart, dend).toString()
            } else {
                null
            }
        }
    }

    /**
     * 是否展示编号
     * @param item
     * @return
     */
    fun isShowOrder(item: ProductBean): Boolean {
        when (personType) {
            1 -> {
                if (item.goodsName.isNullOrEmpty() && item.num.isNullOrEmpty() && item.floatingBaseNum.isNullOrEmpty() && item.floatingAssistNum.isNullOrEmpty() && item.unitPriceDeal.orEmpty().length <= 0) {
                    return false
                }
            }
            2 -> {
                if (item.goodsName.isNullOrEmpty() && item.num.isNullOrEmpty() && item.floatingBaseNum.isNullOrEmpty() && item.floatingAssistNum.isNullOrEmpty() && item.getCostPriceValue().length <= 0) {
                    return false
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * 更新item序号
     *
     * @param position
     */
    fun updateItemRange(position: Int, isInclude: Boolean = false) {
        var newPosition = position
        if (isInclude.not()) newPosition++
        if (newPosition >= data.size) return // 如果索引超出范围则不执行
        try {
            notifyItemRangeChanged(newPosition, data.size - newPosition)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("测试", "updateItemRange更新适配器失败")
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    notifyItemRangeChanged(newPosition, data.size - newPosition)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("测试", "updateItemRange更新适配器失败2")
                }
            }, 500)
        }
    }

    // The recent sale and purchase prices are cleared at three levels: the item, every SKU and
    // every unit. The not-filled flag is also reset, so a renamed row carries no hint from its old
    // goods.
    private fun clearLastBuyPriceHint(item: ProductBean) {
        item.recentlySalePrice = null
        item.recentlyPurchasePrice = null
        item.isNotFillRecentlySalePriceLocal = false
        item.simpleGoodsSkuVOList?.forEach { sku ->
            sku.recentlySalePrice = null
            sku.recentlyPurchasePrice = null
            sku.simpleGoodsUnitVOList?.forEach { unit ->
                unit.recentlySalePrice = null
                unit.recentlyPurchasePrice = null
            }
        }
    }

    // This applies the same rule as convert, but checks the price being typed rather than the
    // stored one. It is only called for personType 1, so it does not check personType itself.
    private fun refreshSalePriceHintUi(item: ProductBean, etPrice: EditText, viewRebuy: View, currentPrice: String) {
        val isBelowCostPrice = MpsUtils.shouldShowBelowCostPriceHint() && item.isBelowCostPrice(currentPrice)
        item.belowCostLocal = isBelowCostPrice
        val textBlack = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333)
        val textRed = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FE3D43)
        etPrice.setTextColor(if (isBelowCostPrice) textRed else textBlack)

        val customParamForm = Constants.getSystemConfigMap()["simple_sale_selection_with_price"]
        val shouldShowRebuy = if (customParamForm == "2") {
            item.isNotFillRecentlySalePriceLocal || isBelowCostPrice
        } else {
            !item.recentlySalePrice.isNullOrEmpty() || isBelowCostPrice
        }
        viewRebuy.visibility = if (shouldShowRebuy) View.VISIBLE else View.GONE
        viewRebuy.setBackgroundResource(if (isBelowCostPrice) R.drawable.shape_right_tip_red else R.drawable.shape_right_tip)
    }

    // Asks the open price popup to refresh its contents while the price is being typed (code 11).
    private fun postPricePopContentRefreshEvent(etPrice: EditText, item: ProductBean, position: Int) {
        EventBus.getDefault().post(
            EventViewSearchOrSetPrice(
                11,
                etPrice,
                item,
                position,
                personType
            )
        )
    }

    // Opens the price popup (code 2) and passes whether the rebuy tip is visible.
    private fun postPricePopFocusEvent(etPrice: EditText, item: ProductBean, position: Int, isViewRebuyVisible: Boolean) {
        EventBus.getDefault().post(
            EventViewSearchOrSetPrice(
                2,
                etPrice,
                item,
                position,
                personType,
                hashMapOf("isViewRebuyVisible" to isViewRebuyVisible)
            )
        )
    }

    // Announces a below-cost hint change for this row (code 12).
    private fun postBelowCostHintChangeEvent(etPrice: EditText, item: ProductBean, position: Int) {
        EventBus.getDefault().post(
            EventViewSearchOrSetPrice(
                12,
                etPrice,
                item,
                position,
                personType
            )
        )
    }

    // Works as a 500 ms debounce. Every call cancels the pending run, so only the last call posts.
    // At run time focus and goodsId are checked again, so a row that lost focus or was unlinked in
    // the meantime posts nothing.
    private fun convertScheduleSpecSearch(
        specSearchAdapterHandler: Handler,
        etSpec: EditText?,
        item: ProductBean,
        baseViewHolder: BaseViewHolder,
        adapter: SimpleSaleOrderAdapter
    ) {
        specSearchAdapterHandler.removeCallbacksAndMessages(null)
        specSearchAdapterHandler.postDelayed({
            val targetEditText = etSpec ?: return@postDelayed
            if (targetEditText.hasFocus()) {
                if (item.goodsId.isNullOrEmpty().not()) {
                    EventBus.getDefault().post(
                        EventViewSearchOrSetPrice(
                            13,
                            targetEditText,
                            item,
                            baseViewHolder.adapterPosition,
                            adapter.personType
                        )
                    )
                }
            }
        }, 500)
    }

    // Called by clearGenerationRemark each time a quantity change clears the remark. When it is
    // null, nothing is notified.
    var onGenerationRemarkChanged: (() -> Unit)? = null
}
