/*
 * Binds a flat list of mixed rows as either section titles or checkable print options, choosing
 * the layout by item type 1 or 2 as registered in init. convert casts each item to the data class
 * that matches its view type, so an item whose type and class disagree throws. Checking a box
 * writes isCheck back onto that item and then redraws the whole list.
 */
package com.talderia.simple_order.print

import android.widget.CheckBox
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.talderia.core.data.PrintContentData
import com.talderia.core.data.PrintTitleData
import com.talderia.simple_order.R

/**
 * @description：打印分组内容Adapter>new
 */
class PrintGroupContentAdapterNew : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {
    init {
        addItemType(1, R.layout.item_print_group_title)
        addItemType(2, R.layout.item_print_value)
    }
    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (helper.itemViewType) {
            1 -> {
                val typeBean = item as PrintTitleData
                helper.setText(R.id.tv_title, typeBean.title)
            }
            2 -> {
                val typeBean = item as PrintContentData
                helper.getView<CheckBox>(R.id.cb_select).run {
                    text = typeBean.name
                    // isCheck is nullable, and null is shown as unchecked.
                    isChecked = typeBean.isCheck == true

                    this.setOnCheckedChangeListener { buttonView, isChecked ->
                        // Only react to user taps, not to programmatic changes during binding
                        if (buttonView.isPressed) {
                            // The listener is replaced on every bind, so a recycled view always
                            // updates the item it currently shows.
                            item.isCheck = isChecked
                            // A full refresh rebinds every row, so every view that reads isCheck
                            // is redrawn.
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }

    }

}
