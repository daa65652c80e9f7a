/*
 * Binds each second-level classify entry into a row with its name, a connector icon, and edit,
 * delete and drag icons. Edit and delete taps go through the adapter's child-click mechanism. A
 * long press on the row passes the holder to the drag-start callback registered with
 * setOnDragStartListener.
 */
package com.talderia.simple_order.classify

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.ClassifyData
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.R

class SecondLevelClassifyAdapter1 : BaseQuickAdapter<ClassifyData, BaseViewHolder>(R.layout.item_second_level_classify_one) {


    override fun convert(holder: BaseViewHolder, item: ClassifyData) {
        val ivSecondLevelEdit = holder.getView<ImageView>(R.id.iv_second_level_edit)
        val ivSecondLevelDelete = holder.getView<ImageView>(R.id.iv_second_level_delete)
        val ivSecondLevelDrag = holder.getView<ImageView>(R.id.iv_second_level_drag)
        // The last row gets a different connector image; with 3 items, position 2 gets
        // ic_expand_style_third and positions 0 and 1 get ic_expand_style_second.
        if (holder.adapterPosition == data.size - 1) {
            holder.setImageResource(R.id.iv_expand_style, R.mipmap.ic_expand_style_third)
        } else {
            holder.setImageResource(R.id.iv_expand_style, R.mipmap.ic_expand_style_second)
        }
        holder.setText(R.id.tv_second_leve_name, item.name)
        // Enlarges the tap area of each small icon by the default padding so it is easier to hit.
        ViewUtil.expandTouchArea(ivSecondLevelEdit, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        ViewUtil.expandTouchArea(ivSecondLevelDelete, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        ViewUtil.expandTouchArea(ivSecondLevelDrag, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        holder.addOnClickListener(R.id.iv_second_level_edit)
        holder.addOnClickListener(R.id.iv_second_level_delete)
        // Returning true consumes the long press even when no drag-start callback is set, so the
        // press then does nothing else.
        holder.itemView.setOnLongClickListener {
            onDragStartListener?.invoke(holder)
            true
        }
    }

    /**
     * Null until setOnDragStartListener is called.
     */
    private var onDragStartListener: ((RecyclerView.ViewHolder) -> Unit)? = null
    fun setOnDragStartListener(listener: (RecyclerView.ViewHolder) -> Unit) {
        onDragStartListener = listener
    }
}
