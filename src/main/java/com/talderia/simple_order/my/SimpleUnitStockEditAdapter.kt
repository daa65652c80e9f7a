/*
 * Binds one editable stock row per product unit and writes each edit straight back into that
 * unit's stockNum. Each EditText keeps its current TextWatcher in its tag, so the watcher can be
 * detached before the row is rebound. A clear icon is shown only while the field has text.
 */
package com.talderia.simple_order.my

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.peltafen.utils.utils.AppUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.ProductUnitBean
import com.talderia.simple_order.R

/**
 * 单位库存编辑
 */
class SimpleUnitStockEditAdapter : BaseQuickAdapter<ProductUnitBean, BaseViewHolder>(
    R.layout.item_unit_stock_edit
) {

    override fun convert(helper: BaseViewHolder, item: ProductUnitBean) {
        helper.setText(R.id.tv_unit_right_one, item.unitName)

        val clearIv = helper.getView<ImageView>(R.id.clean_stock_one)
        val editText = helper.getView<EditText>(R.id.et_stock_one)
        // The previous watcher must be removed before setText. Otherwise filling a recycled field
        // would fire the old watcher and overwrite the stockNum of the item that row showed
        // before.
        val watcher = editText.tag as? TextWatcher
        if (watcher != null) {
            editText.removeTextChangedListener(watcher)
        }

        editText.setText(item.stockNum ?: "")
        clearIv.visibility = if (editText.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                AppUtils.checkInputValue(p0, 7, 4)
                // Stores the trimmed text, so the model follows every keystroke.
                item.stockNum = p0?.trim().toString()
                try {
                    if (p0.isNullOrEmpty()) {
                        clearIv.visibility = View.GONE
                    } else {
                        clearIv.visibility = View.VISIBLE
                    }
                } catch (e2: Exception) {
                }
            }
        }
        editText.addTextChangedListener(textWatcher)
        editText.tag = textWatcher
        // Clearing goes through setText, so the watcher also empties stockNum and hides the icon.
        clearIv.setOnClickListener {
            editText.setText("")
        }
    }
}
