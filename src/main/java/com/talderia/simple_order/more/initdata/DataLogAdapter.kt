/*
 * Binds each DataLogBean into an item_data_log row. The row shows the bean's name as the
 * description, the creator after an operator label, and the creation time unchanged.
 */
package com.talderia.simple_order.more.initdata

import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.simple_order.R
import com.talderia.simple_order.data.DataLogBean

class DataLogAdapter : BaseQuickAdapter<DataLogBean, BaseViewHolder>(R.layout.item_data_log) {
    override fun convert(holder: BaseViewHolder, bean: DataLogBean) {
        // The row's layout params are replaced on every bind, so each item fills the list width
        // and takes its height from its content.
        holder.itemView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, //设置宽
            ViewGroup.LayoutParams.WRAP_CONTENT
        ) //设置高
        val desc = holder.getView<TextView>(R.id.tv_desc)
        val name = holder.getView<TextView>(R.id.tv_name)
        val time = holder.getView<TextView>(R.id.tv_time)
        desc.text = bean.name
        name.text = "操作人：${bean.creatorName}"
        time.text = bean.gmtCreate
    }
}
