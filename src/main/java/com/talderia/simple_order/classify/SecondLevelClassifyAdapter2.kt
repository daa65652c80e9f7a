/*
 * Binds second-level classify entries as selectable rows showing the name and a connector icon
 * that differs for the last row. Each row is highlighted with a check mark while the item's
 * isSelectedLocal flag is set. Tapping a row flips that flag on the item itself, repaints the row,
 * and reports the view, item and position to the callback set through
 * setOnSecondLevelItemCheckedListener.
 */
package com.talderia.simple_order.classify

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.ClassifyData
import com.talderia.simple_order.R

class SecondLevelClassifyAdapter2 : BaseQuickAdapter<ClassifyData, BaseViewHolder>(R.layout.item_second_level_classify_two) {



    override fun convert(holder: BaseViewHolder, item: ClassifyData) {
        if (holder.adapterPosition == data.size - 1) {
            holder.setImageResource(R.id.iv_expand_style, R.mipmap.ic_expand_style_third)
        } else {
            holder.setImageResource(R.id.iv_expand_style, R.mipmap.ic_expand_style_second)
        }
        holder.setText(R.id.tv_second_leve_name, item.name)
        // Holders are reused, so the selection look must be reapplied from the item on every bind.
        setSelected(holder, item)
        holder.getView<View>(R.id.ll_second_level_item).setOnClickListener { view ->
            item.isSelectedLocal = !item.isSelectedLocal
            setSelected(holder, item)
            // The position is read at click time, so it reflects the row's current place in the
            // list.
            onSecondLevelItemClickListener?.invoke(view, item, holder.adapterPosition)
        }

    }

    /**
     * Applies purple text and a visible check mark when the item is selected, and grey text with
     * the mark removed otherwise.
     */
    private fun setSelected(holder: BaseViewHolder, data: ClassifyData) {
        val ivSelected = holder.getView<ImageView>(R.id.iv_selected)
        if (data.isSelectedLocal) {
            holder.setTextColor(R.id.tv_second_leve_name, Color.parseColor("#FF7468F2"))
            ivSelected.visibility = View.VISIBLE
        } else {
            holder.setTextColor(R.id.tv_second_leve_name, Color.parseColor("#FF333333"))
            ivSelected.visibility = View.GONE
        }
    }

    private var onSecondLevelItemClickListener: ((View, ClassifyData, position: Int) -> Unit)? = null

    /**
     * 二级分类中点击子类回调
     */
    fun setOnSecondLevelItemCheckedListener(listener: ((View, ClassifyData, position: Int) -> Unit)? = null) {
        // Calling this with no argument clears the callback.
        onSecondLevelItemClickListener = listener
    }

}
