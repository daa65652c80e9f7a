/*
 * Binds each ClassifyData row to item_add_classify, showing its name (blank when null) and
 * switching the colour and the iv_selected view by isSelectedLocal.
 */
package com.talderia.simple_order.classify

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.ClassifyData
import com.talderia.simple_order.R

/**
 * 新建分类的适配器
 */
class AddClassifyAdapter : BaseQuickAdapter<ClassifyData, BaseViewHolder>(R.layout.item_add_classify) {

    override fun convert(holder: BaseViewHolder, item: ClassifyData) {
        holder.setText(R.id.tv_name, item.name ?: "")
        // isSelectedLocal is set by AddClassifyDialog, whose click handler keeps at most one row
        // selected.
        if (item.isSelectedLocal) {
            holder.setTextColor(R.id.tv_name, Color.parseColor("#FF7468F2"))
            holder.setGone(R.id.iv_selected, true)
        } else {
            holder.setTextColor(R.id.tv_name, Color.parseColor("#FF333333"))
            holder.setGone(R.id.iv_selected, false)
        }
    }
}
