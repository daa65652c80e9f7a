/*
 * Shows a list of first-level categories that can be dragged, and each row holds a nested list of
 * its children that the user can reorder by dragging. Each bind makes a new child adapter and a
 * new ItemTouchHelper for the row. On the first move of a gesture, the helper records where the
 * drag started and takes a copy of the children. It then swaps entries in item.children as the
 * drag goes on. When the drag ends, it passes the moved child's id, that child's sort, and the
 * sort of the child that used to sit at the drop slot to activity.updateClassifyConfigSort.
 */
package com.talderia.simple_order.classify

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.ClassifyData
import com.talderia.core.utils.RecyclerViewUtil
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.R
import java.util.Collections

/**
 * 标签一级类目
 */
class FirstLevelClassifyAdapter1(var activity: ClassifyConfigActivity, dataList: MutableList<ClassifyData>) :
    BaseItemDraggableAdapter<ClassifyData, BaseViewHolder>(R.layout.item_first_level_classify_one, dataList) {

    /**
     * Both the edit icon and the delete icon call this with the tapped view and the row position,
     * so the receiver must tell them apart by view id.
     */
    private var onItemClickListener: ((view: View, position: Int) -> Unit)? = null
    private var onChildItemClickListener: ((view: View, position: Int, childPosition: Int) -> Unit)? = null
    /**
     * Called with the row's holder when the row is long-pressed, so the owner can start a drag of
     * a whole first-level row.
     */
    private var onDragStartListener: ((viewHolder: ViewHolder) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: ClassifyData) {
        val ivExpand = holder.getView<ImageView>(R.id.iv_expand)
        val ivFirstDrag = holder.getView<ImageView>(R.id.iv_first_level_edit)
        val ivFirstDelete = holder.getView<ImageView>(R.id.iv_first_level_delete)
        val ivSecondDrag = holder.getView<ImageView>(R.id.iv_first_level_drag)
        val rvChildList = holder.getView<RecyclerView>(R.id.rv_child_list)
        // INVISIBLE rather than GONE keeps the arrow's space, so rows with and without children
        // line up the same.
        ivExpand.visibility = if (item.children.isNullOrEmpty()) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
        setExpand(holder, item)
        holder.setText(R.id.tv_first_leve_name, item.name)

        // A new child adapter is made on every bind, so a recycled row never keeps the previous
        // item's children.
        val secondLevelClassifyAdapter = SecondLevelClassifyAdapter1()

        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            //起始位置
            private var startPosition = -1
            // Copy of the children's order taken when the drag starts; clearView reads from it the
            // sort value that used to be at the drop position.
            private val oldClassifyDataList = arrayListOf<ClassifyData>()

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
                //允许可拖拽的方向
                return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {
                //拿到当前拖拽到的item的viewHolder
                val fromPosition = viewHolder.bindingAdapterPosition
                val toPosition = target.bindingAdapterPosition
                // startPosition of -1 means no drag is in progress, so only the first onMove of a
                // gesture records the origin and takes the copy.
                if (startPosition == -1) {
                    startPosition = fromPosition
                    oldClassifyDataList.clear()
                    oldClassifyDataList.addAll(item.children?.filterNotNull() ?: arrayListOf())
                }
                // One drag can raise many moves. Dragging A from 0 to 2 in A,B,C swaps (0,1) and
                // then (1,2), which leaves B,C,A.
                if (null != item.children) {
                    //交换
                    Collections.swap(item.children, fromPosition, toPosition)
                    secondLevelClassifyAdapter.notifyItemMoved(fromPosition, toPosition)
                }
                return true
            }

            // Long press does not start a child drag here; only the child adapter's drag-start
            // callback can, by calling startDrag.
            override fun isLongPressDragEnabled(): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                val newBindingAdapterPosition = viewHolder.bindingAdapterPosition
                // The drag never moved, the position is unknown, or the item was dropped where it
                // started: reset and redraw without reporting a sort change.
                if (startPosition == -1 || newBindingAdapterPosition == -1 || startPosition == newBindingAdapterPosition) {
                    startPosition = -1
                    secondLevelClassifyAdapter.notifyDataSetChanged()
                    return
                }
                // With one child or none there is nothing to reorder, so no sort update is sent.
                if ((item.children?.size ?: 0) <= 1) {
                    startPosition = -1
                    return
                }
                // Worked example: A(sort 1), B(2), C(3), with A dragged to index 2. The current
                // child is A with sort 1, and the copy at index 2 is C with sort 3, so the call
                // gets A's id, 1 and 3. The local sort fields are left as they are.
                val currentClassifyItem = item.children?.get(newBindingAdapterPosition)
                activity.updateClassifyConfigSort(
                    currentClassifyItem?.id ?: "",
                    currentClassifyItem?.sort,
                    oldClassifyDataList[newBindingAdapterPosition].sort
                )
                // Reset so that the next gesture takes a fresh copy.
                startPosition = -1
                secondLevelClassifyAdapter.notifyDataSetChanged()
            }
        })

        // Passes the parent row's position together with the child's position, so the receiver can
        // find the child inside item.children.
        secondLevelClassifyAdapter.setOnItemChildClickListener { _, childView, position ->
            onChildItemClickListener?.invoke(childView, holder.adapterPosition, position)
        }
        secondLevelClassifyAdapter.setOnDragStartListener {
            itemTouchHelper.startDrag(it)
        }
        // When there are no children, the new adapter keeps its empty default data.
        if (!item.children.isNullOrEmpty()) {
            secondLevelClassifyAdapter.setNewData(item.children)
        }
        RecyclerViewUtil.initRecyclerView(rvChildList, secondLevelClassifyAdapter, LinearLayoutManager(activity))
        (rvChildList.getTag(R.id.rv_child_list) as? ItemTouchHelper)?.attachToRecyclerView(null)
        rvChildList.setTag(R.id.rv_child_list, itemTouchHelper)
        itemTouchHelper.attachToRecyclerView(rvChildList)

        ViewUtil.expandTouchArea(ivExpand, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        ViewUtil.expandTouchArea(ivFirstDrag, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        ViewUtil.expandTouchArea(ivFirstDelete, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        ViewUtil.expandTouchArea(ivSecondDrag, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        // The state is toggled on the data object, so it lasts across rebinds and recycling.
        ivExpand.setOnClickListener {
            item.isExpandLocal = !item.isExpandLocal
            setExpand(holder, item)
        }
        holder.setOnClickListener(R.id.iv_first_level_edit) {
            onItemClickListener?.invoke(it, holder.adapterPosition)
        }
        holder.setOnClickListener(R.id.iv_first_level_delete) {
            onItemClickListener?.invoke(it, holder.adapterPosition)
        }
        // Returning true uses up the long press, so no click fires after it.
        holder.itemView.setOnLongClickListener {
            onDragStartListener?.invoke(holder)
            true
        }
    }

    /**
     * Turns the arrow 180° when isExpandLocal is set. The child list and the first divider show
     * only when the row is expanded and has children; in that case the bottom padding drops from
     * 11 dp to 6.5 dp and the second divider is hidden.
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

    fun setOnItemClickListener(listener: (view: View, position: Int) -> Unit) {
        this.onItemClickListener = listener
    }

    fun setOnChildItemClickListener(listener: (view: View, position: Int, childPosition: Int) -> Unit) {
        this.onChildItemClickListener = listener
    }

    /**
     * Replaces any earlier listener; rows read this field only when they are long-pressed, so the
     * change reaches rows already shown.
     */
    fun setOnDragStartListener(listener: (viewHolder: ViewHolder) -> Unit) {
        this.onDragStartListener = listener
    }
}
