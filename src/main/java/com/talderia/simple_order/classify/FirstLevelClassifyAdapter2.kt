/*
 * Shows a list of first-level categories that can be selected, each with a nested list drawn by
 * SecondLevelClassifyAdapter2. Tapping a row flips item.isSelectedLocal, updates the name color
 * and the check icon through setSelected, and then reports the item and the row position to the
 * first-level listener. The expand state is kept in item.isExpandLocal, and setExpand applies it
 * to the layout. The second-level listener is copied into each child adapter at bind time, so it
 * must be set before rows are bound.
 */
package com.talderia.simple_order.classify

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.ClassifyData
import com.talderia.core.utils.RecyclerViewUtil
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.R

/**
 * 可选中的一级类目
 */
class FirstLevelClassifyAdapter2() : BaseQuickAdapter<ClassifyData, BaseViewHolder>(R.layout.item_first_level_classify_two) {

    /**
     * Although the last parameter is called childPosition, it gets the first-level row's adapter
     * position.
     */
    private var onFirstLevelItemClickListener: ((view: View, data: ClassifyData, childPosition: Int) -> Unit)? = null
    /**
     * Given unchanged to every child adapter; that adapter decides which arguments it passes.
     */
    private var onSecondLevelItemClickListener: ((view: View, data: ClassifyData, childPosition: Int) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: ClassifyData) {
        val ivExpand = holder.getView<ImageView>(R.id.iv_expand)
        val rvChildList = holder.getView<RecyclerView>(R.id.rv_child_list)
        // INVISIBLE keeps the arrow's space, so row layouts stay lined up.
        ivExpand.visibility = if (item.children.isNullOrEmpty()) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
        setExpand(holder, item)
        holder.setText(R.id.tv_first_leve_name, item.name)
        setSelected(holder, item)

        // A new child adapter is made on each bind, carrying the second-level listener as it is at
        // that moment; setting the listener later reaches only rows bound after that.
        val secondLevelClassifyAdapter = SecondLevelClassifyAdapter2()
        secondLevelClassifyAdapter.setOnSecondLevelItemCheckedListener(onSecondLevelItemClickListener)
        if (!item.children.isNullOrEmpty()) {
            secondLevelClassifyAdapter.setNewData(item.children)
        }
        // Uses mContext for the nested layout manager.
        RecyclerViewUtil.initRecyclerView(rvChildList, secondLevelClassifyAdapter, LinearLayoutManager(mContext))

        ViewUtil.expandTouchArea(ivExpand, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        // The expand flag lives on the data object, so it lasts when the row is recycled and bound
        // again.
        ivExpand.setOnClickListener {
            item.isExpandLocal = !item.isExpandLocal
            setExpand(holder, item)
        }
        // Selection is kept per item and not by the adapter, so several rows can be selected at
        // once. The listener sees the state after the flip.
        holder.getView<View>(R.id.ll_first_level_item).setOnClickListener {
            item.isSelectedLocal = !item.isSelectedLocal
            setSelected(holder, item)
            onFirstLevelItemClickListener?.invoke(it, item, holder.adapterPosition)
        }
    }

    /**
     * The arrow is turned 180° when expanded. The child list shows only if the row is expanded and
     * has children, and the bottom padding then shrinks from 11 dp to 6.5 dp, with the dividers
     * swapped.
     */
    private fun setExpand(holder: BaseViewHolder, data: ClassifyData) {
        val ivExpand = holder.getView<ImageView>(R.id.iv_expand)
        val llFirstLevelItem = holder.getView<LinearLayout>(R.id.ll_first_level_item)
        val rvChildList = holder.getView<RecyclerView>(R.id.rv_child_list)
        val llFirstLevelDividerOne = holder.getView<View>(R.id.ll_first_level_divider_one)
        val vFirstLevelDividerTwo = holder.getView<View>(R.id.v_first_level_divider_two)
        ivExpand.rotation = if (data.isExpandLocal) 180F else 0F
        if (data.isExpandLocal && !data.children.isNullOrEmpty()) {
            llFirstLevelItem.setPadding(
                UIUtils.dip2px(GlobalApplication.getContext(), 15F),
                UIUtils.dip2px(GlobalApplication.getContext(), 11F),
                UIUtils.dip2px(GlobalApplication.getContext(), 21F),
                UIUtils.dip2px(GlobalApplication.getContext(), 6.5F)
            )
            rvChildList.visibility = View.VISIBLE
            llFirstLevelDividerOne.visibility = View.VISIBLE
            vFirstLevelDividerTwo.visibility = View.GONE
        } else {
            llFirstLevelItem.setPadding(
                UIUtils.dip2px(GlobalApplication.getContext(), 15F),
                UIUtils.dip2px(GlobalApplication.getContext(), 11F),
                UIUtils.dip2px(GlobalApplication.getContext(), 21F),
                UIUtils.dip2px(GlobalApplication.getContext(), 11F)
            )
            rvChildList.visibility = View.GONE
            llFirstLevelDividerOne.visibility = View.GONE
            vFirstLevelDividerTwo.visibility = View.VISIBLE
        }
    }

    /**
     * A selected row gets a colored name and a visible check icon. An unselected row gets a dark
     * name, and its icon is set to GONE.
     */
    private fun setSelected(holder: BaseViewHolder, data: ClassifyData) {
        val ivSelected = holder.getView<ImageView>(R.id.iv_selected)
        if (data.isSelectedLocal) {
            holder.setTextColor(R.id.tv_first_leve_name, Color.parseColor("#FF7468F2"))
            ivSelected.visibility = View.VISIBLE
        } else {
            holder.setTextColor(R.id.tv_first_leve_name, Color.parseColor("#FF333333"))
            ivSelected.visibility = View.GONE
        }
    }

    /**
     * Passing nothing or null clears the listener, and taps then only toggle the selection.
     */
    fun setOnFirstLevelItemCheckedListener(listener: ((view: View, data: ClassifyData, childPosition: Int) -> Unit)? = null) {
        this.onFirstLevelItemClickListener = listener
    }

    /**
     * Rows bound earlier keep the listener that was in place when they were bound.
     */
    fun setOnSecondLevelItemCheckedListener(listener: ((view: View, data: ClassifyData, childPosition: Int) -> Unit)? = null) {
        this.onSecondLevelItemClickListener = listener
    }
}
