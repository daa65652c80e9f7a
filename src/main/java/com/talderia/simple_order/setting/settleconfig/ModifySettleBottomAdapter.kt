/*
 * Shows each SettleTypeBean name in a plain list row using the item_modify_settle_bottom layout.
 */
package com.talderia.simple_order.setting.settleconfig

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SettleTypeBean

class ModifySettleBottomAdapter : BaseQuickAdapter<SettleTypeBean, BaseViewHolder>(R.layout.item_modify_settle_bottom) {
    override fun convert(holder: BaseViewHolder, bean: SettleTypeBean) {
        val textView = holder.getView<TextView>(R.id.tv_name)
        // The name view itself is registered as a child click target, so a tap on the text reaches
        // the owner's child-click listener instead of only the row click.
        holder.addOnClickListener(R.id.tv_name)
        textView.text = bean.name
    }
}
