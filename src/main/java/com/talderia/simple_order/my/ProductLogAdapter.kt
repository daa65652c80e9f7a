/*
 * Shows one product operation log per row with its time, content and operator. A time with exactly
 * one space is split into two lines, and any other time shows only the part before its first
 * space.
 */
package com.talderia.simple_order.my

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.ProductLogItem
import com.talderia.simple_order.R

class ProductLogAdapter : BaseQuickAdapter<ProductLogItem, BaseViewHolder>(R.layout.item_product_log) {
    override fun convert(viewHolder: BaseViewHolder, item: ProductLogItem) {
        val dateArray = item.operationTime?.split(" ")
        if (dateArray != null && dateArray.size == 2) {
            viewHolder.getView<TextView>(R.id.show_time).setText(dateArray[0] + "\n" + dateArray[1])
        } else {
            viewHolder.getView<TextView>(R.id.show_time).text = dateArray?.get(0) ?: ""
        }
        viewHolder.getView<TextView>(R.id.show_des).setText(item.content)
        viewHolder.getView<TextView>(R.id.show_name).setText("操作人：" + item.operator)
    }

}
