/*
 * Binds one payment-type row per OrderChargeItem: a name label and an amount field. Edits to the
 * field are written straight into item.amount and announced with EventPayCenterTypeChange so the
 * owning screen can recompute totals. The screen keeps enterPrice and unPayPrice current.
 * handlePayTypeSelect uses them to auto-fill an empty row, and applyCleanOtherPayment blanks every
 * other row when a full amount moves to a newly chosen type.
 */
package com.talderia.simple_order.order

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.AppUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.EventPayCenterCleanOther
import com.talderia.core.data.EventPayCenterTypeChange
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import org.greenrobot.eventbus.EventBus

class SimpleOrderPayAdapter(layoutResId: Int = R.layout.simple_order_item_pay_type) :
    BaseQuickAdapter<OrderChargeItem, BaseViewHolder>(layoutResId, null) {

    /**
     * Holds the order total only while exactly one pay type is filled and its amount equals the
     * total; otherwise it is 0. The screen sets it on every recalculation.
     */
    var enterPrice: Double = 0.0
    /**
     * Mirrors the screen's outstanding amount, which is the total minus what has been paid. A
     * negative value is possible and is also used for auto-fill.
     */
    var unPayPrice: Double = 0.0

    override fun convert(baseViewHolder: BaseViewHolder, item: OrderChargeItem) {

        baseViewHolder.addOnClickListener(R.id.tv_payN)
        val etPay = baseViewHolder.getView<EditText>(R.id.et_pay)
        baseViewHolder.setText(R.id.tv_payN, item.settleWayName)

        // Recycled views still carry the previous item's watcher in their tag. Removing it before
        // setText stops that watcher from copying this item's text into the old item. Adding the
        // new watcher only after the text is set keeps binding from posting a change event.
        if (etPay.tag is SimpleTextWatcher) {
            etPay.removeTextChangedListener(etPay.tag as TextWatcher)
        }

        if (MpsUtils.isPriceNotEmpty(item.amount)) {
            etPay.setText(MpsUtils.changeValue(item.amount))
        } else {
            etPay.setText("")
        }

        etPay.setSelection(etPay.text.length)

        val simpleTextWatcher: SimpleTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                AppUtils.checkInputValue(s, 7, 4)
                // For the settle way named 扫码付, negative input is refused: any text that starts
                // with a minus sign is cleared entirely.
                if (item.settleWayName == "扫码付") {
                    if (s.toString().startsWith("-")) {
                        s?.delete(0, s.length)
                    }
                }
                item.amount = s.toString().trim()
                EventBus.getDefault().post(EventPayCenterTypeChange())
            }
        }

        //获得焦点时自动填入金额
        val textWatchListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                handlePayTypeSelect(item, etPay)
            }
        }

        etPay.addTextChangedListener(simpleTextWatcher)
        etPay.onFocusChangeListener = textWatchListener
        etPay.tag = simpleTextWatcher

    }


    /*
         点击了那个选项，自动输入它相应的数值
     */
    fun handlePayTypeSelect(item: OrderChargeItem, etPay: EditText) {
        // Only an empty row whose field is also empty gets filled. Example with a total of 100: if
        // cash alone holds 100, enterPrice is 100, and tapping card moves 100 to card while the
        // clean-other event blanks cash. If cash holds 60, enterPrice is 0, so card is filled with
        // the remaining 40.
        if (!MpsUtils.isPriceNotEmpty(item.amount) && !MpsUtils.isPriceNotEmpty(etPay.text.toString())) {
            if (enterPrice != 0.0) {
                // The field text is not set in this branch. The row is redrawn when the screen
                // answers EventPayCenterCleanOther and applyCleanOtherPayment notifies the
                // adapter.
                item.amount = MpsUtils.changeValue(enterPrice)
                EventBus.getDefault().post(EventPayCenterCleanOther(item))
            } else if (unPayPrice != 0.0) {
                item.amount = MpsUtils.changeValue(unPayPrice)
                etPay.setText(MpsUtils.changeValue(unPayPrice))
                EventBus.getDefault().post(EventPayCenterTypeChange())
            }
        }
    }

    //再次选择其他支付类型后，清空之前的支付类型
    fun applyCleanOtherPayment(selected: OrderChargeItem?) {
        this.data?.forEach {
            // Rows are matched by settleWayId. With a null selection, every row whose id is not
            // null is blanked.
            if (it.settleWayId != selected?.settleWayId) {
                it.amount = ""
            }
        }

        val itemCount = data?.size ?: 0
        if (itemCount > 0) {
            // Rebinding the rows runs convert again, which rewrites each field from the cleared
            // amounts.
            notifyItemRangeChanged(0, itemCount, data)
        }
    }
}
