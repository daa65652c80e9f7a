/*
 * Binds each PrintContentData row to a checkbox that shows the item's name and isCheck state, and
 * writes taps by the user back into the item.
 */
package com.talderia.simple_order.print

import android.widget.CheckBox

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.PrintContentData
import com.talderia.simple_order.R

class PrintContentListAdapter :
        BaseQuickAdapter<PrintContentData, BaseViewHolder>(R.layout.item_print_value) {

    override fun convert(helper: BaseViewHolder, item: PrintContentData) {
        val cb = helper.getView<CheckBox>(R.id.cb_select)
        cb.text = item.name
        cb.isChecked = item.isCheck == true
        cb.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                item.isCheck = isChecked
                notifyDataSetChanged()
            }
        }

    }

}
