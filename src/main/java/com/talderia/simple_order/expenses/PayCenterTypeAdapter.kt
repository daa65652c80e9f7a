/*
 * Binds editable payment-method rows for a payment screen, where each row has a method name and an
 * amount field. Typing writes the amount back into the bound OrderChargeItem and posts
 * EventPayCenterTypeChange after every edit. Focusing an empty field can post
 * EventPayCenterCleanOther and prefill it from enterPrice or unPayPrice. The owner sets type to
 * one of the pay_center_* constants, along with the layout flags and the two prices, before rows
 * are bound; those values are read again on every bind and every focus change.
 */
package com.talderia.simple_order.expenses

import android.text.Editable
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ConversionUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.EventPayCenterCleanOther
import com.talderia.core.data.EventPayCenterTypeChange
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.utils.KeyBoardUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import org.greenrobot.eventbus.EventBus

//销售单
const val pay_center_order = 0

//线下待结
const val pay_center_reserve_order = 1

//往来单 - 往来收入  往来支出
const val pay_center_chain_order = 2
//费用单
const val pay_center_expense_order = 3

class PayCenterTypeAdapter(
) : BaseQuickAdapter<OrderChargeItem, BaseViewHolder>(
    R.layout.simple_order_item_pay_type, null
) {
    /**
     * Holds one of pay_center_order, pay_center_reserve_order, pay_center_chain_order or
     * pay_center_expense_order, and decides the sign rules and the prefill rules.
     */
    var type = 0
    var tvNeedShowRight = false
    /**
     * When non-zero, focusing an empty field prefills this amount and stops the unpaid-amount
     * prefill from running.
     */
    var enterPrice = 0.0
    var unPayPrice = 0.0
    var needGoneLine = false
    override fun convert(baseViewHolder: BaseViewHolder, item: OrderChargeItem) {
        // Clicks on the method name are delivered through the adapter's item-child click listener.
        baseViewHolder.addOnClickListener(R.id.tv_payN)
        val etPay = baseViewHolder.getView<EditText>(R.id.et_pay)
        baseViewHolder.setText(R.id.tv_payN, item.settleWayName)
        // A recycled view still holds the watcher from its previous item, stored in the tag. It is
        // removed before setText so that filling the field cannot write into the wrong item or
        // post a change event.
        if (etPay.tag is SimpleTextWatcher) {
            etPay.removeTextChangedListener(etPay.tag as SimpleTextWatcher)
        }
        if (MpsUtils.isPriceNotEmpty(item.amount)) {
            etPay.setText(MpsUtils.changeValue(item.amount))
        } else {
            etPay.setText("")
        }

        val tvN = baseViewHolder.getView<TextView>(R.id.tv_payN)
        tvN.gravity = if (tvNeedShowRight) {
            Gravity.CENTER_VERTICAL or Gravity.END
        } else {
            Gravity.CENTER_VERTICAL
        }
        // End alignment pairs with right padding, and the default alignment pairs with left
        // padding.
        if (!tvNeedShowRight) {
            tvN.setPadding(mContext.resources.getDimensionPixelSize(R.dimen.dp_10), 0, 0, 0)
        } else {
            tvN.setPadding(
                0,
                0,
                mContext.resources.getDimensionPixelSize(R.dimen.dp_10),
                0
            )
        }
        etPay.setSelection(etPay.text.length)
        val textWatch = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                AppUtils.checkInputValue(s, 7, 4)
                //往来单、费用单不能输入负数
                if ((type == pay_center_chain_order || type == pay_center_expense_order) && s.toString()
                        .startsWith("-") && s != null
                ) {
                    s.delete(0, 1)
                }
                // For the method named 扫码付, a leading minus sign clears the whole field, whatever
                // the order type.
                if (item.settleWayName == "扫码付" && s.toString().startsWith("-") && s != null) {
                    s.delete(0, s.length)
                }
                // The amount is stored as trimmed text, so an emptied field stores an empty
                // string.
                item.amount = s.toString().trim()
                EventBus.getDefault().post(EventPayCenterTypeChange())
            }
        }
        val focusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (enterPrice != .0 && !MpsUtils.isPriceNotEmpty(etPay.text.toString())) {
                    EventBus.getDefault().post(EventPayCenterCleanOther(item))
                    // Sales orders only post the clean event, while every other type also fills in
                    // enterPrice. That setText fires the watcher, so the item's amount is updated
                    // and a change event is posted.
                    if (type != pay_center_order) {
                        etPay.setText(MpsUtils.changeValue(enterPrice))
                    }
                    return@OnFocusChangeListener
                }
                // Because && binds tighter than ||, this reads as: unpaid is non-zero for sales or
                // reserve orders, or unpaid is positive for chain or expense orders. For example,
                // with unPayPrice = -20, a sales order prefills and an expense order does not.
                if (((unPayPrice != .0) && ((type == pay_center_order) || (type == pay_center_reserve_order)))
                    || (unPayPrice > 0)
                    && ((type == pay_center_chain_order) || (type == pay_center_expense_order))
                ) {
                    if (!MpsUtils.isPriceNotEmpty(etPay.text.toString())) {
                        etPay.setText(ConversionUtils.changeValue(unPayPrice))
                    }
                }
            }
        }
        etPay.addTextChangedListener(
            textWatch
        )
        etPay.onFocusChangeListener = focusChangeListener
        etPay.tag = textWatch

        // Every editor action is consumed, and only the Done action closes the keyboard.
        etPay.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val util = KeyBoardUtil()
                util.closeInputMethod(mContext, etPay)
            }
            true
        }
        // With needGoneLine set, rows whose position is past size minus 3 hide their divider. For
        // a size of 5, that means positions 3 and 4. Every other case sets the divider VISIBLE
        // again, so a recycled row cannot keep a divider left GONE.
        if (needGoneLine) {
            if (baseViewHolder.adapterPosition > data.size - 3) {
                if (data.size % 2 == 0) {
                    baseViewHolder.getView<View>(R.id.divider).visibility = View.GONE
                } else if (baseViewHolder.adapterPosition >= data.size - 2) {
                    baseViewHolder.getView<View>(R.id.divider).visibility = View.GONE
                }
            } else {
                baseViewHolder.getView<View>(R.id.divider).visibility = View.VISIBLE
            }
        } else {
            baseViewHolder.getView<View>(R.id.divider).visibility = View.VISIBLE
        }
    }
}
