/*
 * Shows SettleTypeBean names like the bottom list, but each row in item_modify_settle_top gets a
 * delete icon to the left of its name. The name text is also a child click target.
 */
package com.talderia.simple_order.setting.settleconfig

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SettleTypeBean

class ModifySettleTopAdapter : BaseQuickAdapter<SettleTypeBean, BaseViewHolder>(R.layout.item_modify_settle_top) {
    override fun convert(holder: BaseViewHolder, bean: SettleTypeBean) {
        val textView = holder.getView<TextView>(R.id.tv_name)
        holder.addOnClickListener(R.id.tv_name)
        textView.text = bean.name
        setLeftDraw(textView, com.talderia.simple_order.R.mipmap.icon_settle_delete)
    }
    private fun setLeftDraw(textView: TextView, drawRes: Int) {
        // The non-null assertion throws if the drawable resource cannot be loaded.
        val drawable = ContextCompat.getDrawable(mContext, drawRes)!!
        // setCompoundDrawables draws with the drawable's own bounds, so without this the icon
        // would have empty bounds and not appear.
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        textView.setCompoundDrawables(drawable, null, null, null)
        // setPadding replaces all four paddings, so any top, right or bottom padding from the
        // layout becomes 0. Only a 6dp left inset, converted to pixels, remains.
        textView.setPadding(UIUtils.dip2px(GlobalApplication.getContext(), 6), 0, 0, 0)
    }
}
