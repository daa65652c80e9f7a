package com.talderia.core.filter

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R

/**
 * The navigation column of BaseFilterListDialog: one row per group header. The group whose
 * parentId is current is highlighted; a group with a checked choice carries a mark.
 */
class NavigationAdapter :
    BaseQuickAdapter<BaseFilterMultipleItem, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
    var parentId: String? = null

    override fun convert(helper: BaseViewHolder, item: BaseFilterMultipleItem) {
        val current = item.dataBean.parentId == parentId
        helper.setText(R.id.tv_content, item.dataBean.contentText)
        helper.setTextColor(R.id.tv_content, ContextCompat.getColor(mContext,
            if (current) R.color.color_7468F2 else R.color.color_333333))
        helper.itemView.setBackgroundColor(if (current) Color.WHITE else Color.TRANSPARENT)
        helper.setGone(R.id.tv_select, item.isChildCheck)
    }
}
