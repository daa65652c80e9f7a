package com.talderia.core.sort

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R

/** The sort orders, the selected one in the primary colour with a tick. */
class SortTagAdapter : BaseQuickAdapter<SortTagBean, BaseViewHolder>(R.layout.coreutils_item_sort_tag) {

    override fun convert(helper: BaseViewHolder, item: SortTagBean) {
        helper.setText(R.id.tv_sort_name, item.name ?: "")
            .setTextColor(R.id.tv_sort_name, if (item.isSelect) 0xFF7468F2.toInt() else 0xFF333333.toInt())
            .setVisible(R.id.iv_sort_check, item.isSelect)
    }
}
