/*
 * Binds one row of a single-choice list. It sets the text from itemContent and applies a fixed sp
 * size. For sizes of 18sp and up it also sets 14dp top and bottom padding, so 20sp gets the
 * padding while 14sp keeps the layout's own. The result of itemIsSelect for the row's bean and
 * adapter position is passed to setGone for the row's selection icon.
 */
package com.talderia.core.dialog.choice

import android.util.TypedValue
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R

class BaseSingleChoiceAdapter<T>(
    private val itemContent: (bean: T) -> String?,
    private val itemIsSelect: (bean: T, position: Int) -> Boolean,
    private val itemTextSizeSp: Float = 14f
) : BaseQuickAdapter<T, BaseViewHolder>(
    R.layout.item_base_choice
) {
    override fun convert(helper: BaseViewHolder, item: T) {
        val textView = helper.getView<TextView>(R.id.tv_content)
        textView.text = itemContent(item)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSizeSp)
        if (itemTextSizeSp >= 18f) {
            val pad = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                14f,
                textView.resources.displayMetrics
            ).toInt()
            textView.setPadding(textView.paddingLeft, pad, textView.paddingRight, pad)
        }
        helper.setGone(R.id.iv_select, itemIsSelect(item, helper.adapterPosition))
    }
}
