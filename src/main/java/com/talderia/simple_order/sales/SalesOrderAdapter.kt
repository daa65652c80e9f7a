/*
 * Binds an HxOrderBean into a row whose amount is the absolute balance prefixed with 结余￥ or 欠款￥
 * according to its sign. For source type 2 the row shows 期初金额 instead of an order number. It shows
 * the create time unformatted and exposes the delete icon as a clickable child.
 */
package com.talderia.simple_order.sales

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.HxOrderBean
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

class SalesOrderAdapter : BaseQuickAdapter<HxOrderBean, BaseViewHolder>(R.layout.item_sales_order_list) {

    override fun convert(helper: BaseViewHolder, item: HxOrderBean) {
        // Zero is shown as "结余". With an empty price the amount text is cleared.
        if (MpsUtils.isPriceNotEmpty(item.balancePrice)) {
            if (MpsUtils.toDouble(item.balancePrice) >= 0) {
                helper.setText(R.id.tv_order_amount, "结余￥" + MpsUtils.abs(item.balancePrice))
            } else {
                helper.setText(R.id.tv_order_amount, "欠款￥" + MpsUtils.abs(item.balancePrice))
            }
        } else {
            helper.setText(R.id.tv_order_amount, "")
        }
        if (item.sourceType == 2) {
            helper.setText(R.id.tv_order_no, "期初金额")
        } else {
            helper.setText(R.id.tv_order_no, "单号：" + item.hxOrderNo)
        }
        helper.setText(R.id.tv_order_date, item.orderCreateTime)
        // Taps on the delete icon go to the adapter's child-click listener rather than to the row
        // click.
        helper.addOnClickListener(R.id.iv_delete_order)
    }
}
