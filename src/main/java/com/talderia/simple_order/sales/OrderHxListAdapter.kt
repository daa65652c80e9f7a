/*
 * Renders HxOrderBean rows with an optional selection checkbox, an order number, a formatted date,
 * and a balance labelled 结余 or 欠款. Selection is stored in each bean's isChecked flag. A user tap
 * on the checkbox or on the order number updates that flag and then invokes onCheckedChange so the
 * owner can recount. When personType is 2 and the cost-price permission check fails, the amount is
 * masked.
 */
package com.talderia.simple_order.sales

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.res.TimeUtil
import com.talderia.core.data.HxOrderBean
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

class OrderHxListAdapter(var personType: Int) : BaseQuickAdapter<HxOrderBean, BaseViewHolder>(R.layout
    .item_hx_order_list) {
    /**
     * Invoked only after a user action changes a row's isChecked, not when binding restores the
     * box.
     */
    var onCheckedChange: (() -> Unit)? = null
    var showCheckBox = true
    override fun convert(helper: BaseViewHolder, item: HxOrderBean) {
        val cb_select = helper.getView<CheckBox>(R.id.cb_select)
        cb_select.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (compoundButton.isPressed.not()) {
                return@setOnCheckedChangeListener
            }
            item.isChecked = isChecked
            onCheckedChange?.invoke()
        }
        cb_select.isChecked = item.isChecked == true
        cb_select.visibility = if (showCheckBox) View.VISIBLE else View.GONE
        val order_no = helper.getView<TextView>(R.id.tv_order_no)
        if (item.sourceType == 2) {
            order_no.text = "期初金额"
        } else {
            order_no.text = item.hxOrderNo
        }
        // The isPressed check filters out this programmatic toggle, so this handler writes
        // isChecked and notifies the owner itself. Taps do nothing while the checkbox is hidden.
        order_no.setOnClickListener {
            if (showCheckBox) {
                cb_select.isChecked = item.isChecked != true
                item.isChecked = cb_select.isChecked
                onCheckedChange?.invoke()
            }
        }
        // With no create time, the date view is cleared.
        if (item.orderCreateTime.isNullOrEmpty().not())
            helper.setText(R.id.tv_order_date, TimeUtil.strToStr(item.orderCreateTime, TimeUtil.simpleDateFormatAll,
                TimeUtil.sdfYMD1))
        else
            helper.setText(R.id.tv_order_date, "")
        if (MpsUtils.isPriceNotEmpty(item.balancePrice)) {
            // Zero or a positive value counts as 结余 in the normal colour. A negative value such as
            // -12.5 shows 欠款 in red, with the sign removed by abs.
            if (MpsUtils.toDouble(item.balancePrice) >= 0) {
                helper.setText(R.id.tv_order_type, "结余")
                helper.setTextColor(R.id.tv_order_type, mContext.resources.getColor(R.color.color_333333))
                helper.setTextColor(R.id.tv_order_amount, mContext.resources.getColor(R.color.color_333333))
            } else {
                helper.setText(R.id.tv_order_type, "欠款")
                helper.setTextColor(R.id.tv_order_type, mContext.resources.getColor(R.color.color_FE3D43))
                helper.setTextColor(R.id.tv_order_amount, mContext.resources.getColor(R.color.color_FE3D43))
            }
            helper.setText(R.id.tv_order_amount, MpsUtils.abs(item.balancePrice))
        } else {
            helper.setText(R.id.tv_order_type, "")
            helper.setText(R.id.tv_order_amount, "")
        }

        // Runs after the balance branch, so it overrides both the amount text and its red colour,
        // even when the balance is empty.
        if (personType == 2 && !MpsUtils.hasCostPricePower()) {
            helper.setText(R.id.tv_order_amount, "***")
            helper.setTextColor(R.id.tv_order_amount, mContext.resources.getColor(R.color.color_333333))
        }
    }
}
