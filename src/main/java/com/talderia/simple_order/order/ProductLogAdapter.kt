/*
 * Shows operation-log rows, one per ProductLogItem, with its time, content and operator in the
 * item_product_log layout.
 */
package com.talderia.simple_order.order

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.ProductLogItem
import com.talderia.simple_order.R

class ProductLogAdapter : BaseQuickAdapter<ProductLogItem, BaseViewHolder>(R.layout.item_product_log) {
    override fun convert(viewHolder: BaseViewHolder, item: ProductLogItem) {
        // A time with exactly one space, such as a date and a time, is shown on two lines; any
        // other count of pieces shows only the first piece, and a null time shows empty text.
        val split = item.operationTime?.split(" ")
        if (split != null && split.size == 2)
            viewHolder.getView<TextView>(R.id.show_time).text = split[0] + "\n" + split[1]
        else
            viewHolder.getView<TextView>(R.id.show_time).text = split?.get(0) ?: ""
        viewHolder.getView<TextView>(R.id.show_des).text = item.content
        viewHolder.getView<TextView>(R.id.show_name).text = "操作人：" + item.operator
    }

}
