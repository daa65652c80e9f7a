/*
 * Binds each ShareDataItem to the drawer row layout, showing its title above its value and never
 * showing the selection mark.
 */
package com.talderia.core.dialog

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R
import com.talderia.core.data.ShareDataItem

/**
 * The order summary cells of OrderShareDialog: a title over its value.
 */
class OrderShareAdapter :
    BaseQuickAdapter<ShareDataItem, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
    override fun convert(helper: BaseViewHolder, item: ShareDataItem) {
        // setGone with true shows tv_title; the false on tv_select hides the mark, since these
        // rows are never selected.
        helper.setGone(R.id.tv_title, true)
        helper.setText(R.id.tv_title, item.title)
        helper.setText(R.id.tv_content, item.value)
        helper.setGone(R.id.tv_select, false)
    }
}
