/*
 * Renders print template rows in two layouts chosen by itemType: 0 shows a full template row
 * through convertNormal, and 34 shows a row listing linked template names one per line. Child
 * views are only registered for clicks here, through the adapter's child-click mechanism, so the
 * actual handling belongs to whoever listens on the adapter. The edit view is registered for every
 * row, while switch, interval, copies, delete and template-edit clicks are registered only for
 * normal rows.
 */
package com.talderia.simple_order.print

import android.text.TextUtils
import android.view.View
import android.widget.Switch

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.CustomPrintData
import com.talderia.simple_order.R

class PrintCustomListAdapter :
        BaseMultiItemQuickAdapter<CustomPrintData, BaseViewHolder>(null) {

    /**
     * Maps each itemType to its layout; convert handles only these two types.
     */
    init {
        addItemType(0, R.layout.item_bluetooth_template)
        addItemType(34, R.layout.item_bluetooth_long_image_preview_template)
    }

    override fun convert(helper: BaseViewHolder, item: CustomPrintData) {
        when (item.itemType) {
            0 -> {
                convertNormal(helper, item)
            }
            34 -> {
                convertLongImagePreview(helper, item)
            }
        }

        // Registered after the branch so both layouts report taps on their edit view.
        helper.addOnClickListener(R.id.tv_edit)
    }

    private fun convertNormal(helper: BaseViewHolder, item: CustomPrintData) {
        // Everything optional starts hidden because view holders are reused; each branch below
        // shows only what applies to this row.
        helper.setGone(R.id.tv_print_interval, false)
        helper.setGone(R.id.tv_print_no, false)
        helper.setGone(R.id.tv_templateN, false)
        helper.setGone(R.id.tv_template, false)
        helper.setGone(R.id.tv_StoreN, false)
        helper.setGone(R.id.tv_Store, false)
        val switchs = helper.getView<View>(R.id.tv_switch) as Switch
        helper.addOnClickListener(R.id.tv_switch)
        // Type 1 is labelled "小票" and shows its name and template-edit entry. The enable switch,
        // checked from used, is shown only for non-default templates.
        if (item.type != null && item.type == 1) {
            helper.setGone(R.id.tv_sizeN, true)
            helper.setGone(R.id.tv_size, true)
            helper.setGone(R.id.tv_edit_template, true)
            helper.setGone(R.id.tv_switch, item.isDefault != true)
            switchs.isChecked = item.used == true
            helper.setText(R.id.tv_sizeN, "打印名称：")
            helper.setText(R.id.tv_size, item.templateName)
            helper.setText(R.id.tv_type, "小票")
        } else {
            helper.setGone(R.id.tv_edit_template, false)
            helper.setGone(R.id.tv_switch, false)
            helper.setGone(R.id.tv_sizeN, false)
            helper.setGone(R.id.tv_size, false)
            if (item.type != null && item.type == 2) {
                helper.setText(R.id.tv_type, "标签")
            } else if (item.type != null && item.type == 24) {
                // Copies are shown only when greater than 0, with null treated as 0; type 24 is
                // labelled "包贴".
                val printNO = item.copies
                if (printNO ?: 0 > 0) {
                    helper.setGone(R.id.tv_print_no, true)
                    helper.setText(R.id.tv_print_no, "打印份数：" + item.copies)
                }
                helper.setText(R.id.tv_type, "包贴")
            } else {
                // Any other type, including null, uses templateName as its type label.
                helper.setText(R.id.tv_type, item.templateName)

            }
        }

        helper.addOnClickListener(R.id.tv_print_interval)//打印间隔
        helper.addOnClickListener(R.id.tv_print_no)//打印份数
        helper.addOnClickListener(R.id.tv_edit)
        helper.addOnClickListener(R.id.tv_delete)
        helper.addOnClickListener(R.id.tv_edit_template)

        // System default templates cannot be deleted, so their delete button stays hidden; custom
        // templates show it.
        if (item.isDefault == true) {
            helper.setText(R.id.tv_type_sys, "系统默认")
            helper.setGone(R.id.tv_delete, false)
        } else {
            helper.setText(R.id.tv_type_sys, "自定义")
            helper.setGone(R.id.tv_delete, true)
        }
        // Store names are shown only for type 0. Checked stores are joined with "、": for stores A,
        // B and C with A and C checked, the row shows "A、C". When no store is checked, the store
        // row stays hidden.
        if (item.stores != null && item.stores!!.isNotEmpty()) {
            if (item.type != null && item.type == 0) {
                var stores = ""
                item.stores?.let {
                    for (store in it) {
                        if (store.checked == true) {
                            if (TextUtils.isEmpty(stores)) {
                                stores = store.name ?: ""
                            } else {
                                stores = stores + "、" + store.name
                            }

                        }
                    }
                }

                if (!TextUtils.isEmpty(stores)) {
                    helper.setGone(R.id.tv_StoreN, true)
                    helper.setGone(R.id.tv_Store, true)
                    helper.setText(R.id.tv_Store, stores)
                } else {
                    helper.setGone(R.id.tv_StoreN, false)
                    helper.setGone(R.id.tv_Store, false)
                }
            }
        }
    }

    private fun convertLongImagePreview(helper: BaseViewHolder, item: CustomPrintData) {
        // Joins each link's picTemplateName with a newline between entries: two links named "A"
        // and "B" give "A\nB". A null list leaves the label empty.
        val sb = StringBuilder("")
        item.printPicTemplateLinkVOList?.forEachIndexed { index, printPicTemplateLinkVO ->
            if (index != 0) sb.append("\n")
            sb.append(printPicTemplateLinkVO.picTemplateName)
        }
        helper.setText(R.id.tv_type, sb.toString())
    }
}
