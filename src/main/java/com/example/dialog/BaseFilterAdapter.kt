/*
 * Binds a five-type filter list: group titles (type 1), selectable options (2), a single text
 * field (3), a min/max range (4) and a chooser row (5). Text typed into fields is written straight
 * back into each item's dataBean.contentText, with a range stored as "min,max". Touching a field
 * records it and its item in currentEdit and currentBean. closeCurrentKeyBoard and the layout
 * listener installed by resetCurrentKeyBoardListener later use that record to hide the keyboard or
 * give focus back. The layouts for the five types are registered in init, so the type numbers in
 * convert must match them.
 */
package com.example.dialog

import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.text.TextWatcher
import androidx.core.widget.doAfterTextChanged
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R
import com.talderia.core.filter.BaseFilterMultipleItem
import com.talderia.core.utils.KeyBoardUtil

/**
 * 筛选列表的多类型适配器
 */
class BaseFilterAdapter :
    BaseMultiItemQuickAdapter<BaseFilterMultipleItem, BaseViewHolder>(null) {
    /**
     * Set on ACTION_DOWN in types 3 and 4 and cleared only by closeCurrentKeyBoard, so it can
     * point at a field that has since been rebound to another item.
     */
    private var currentEdit: EditText? = null
    private var currentBean: BaseFilterMultipleItem? = null
    /**
     * When set, title rows count options from this list instead of the adapter's current data, so
     * options hidden by collapsing still count.
     */
    var mAllData: List<BaseFilterMultipleItem>? = null
    /**
     * Threshold for the expand arrow. A title shows it only when its group has more than minCount
     * * 3 options: with minCount 1, four options show the arrow and three do not.
     */
    var minCount = 1
    fun setMinCount1(minCount: Int) {
        this.minCount = minCount
    }

    fun setAllData(allData: List<BaseFilterMultipleItem>?) {
        mAllData = allData
    }

    override fun convert(helper: BaseViewHolder, item: BaseFilterMultipleItem) {
        when (helper.itemViewType) {
            1 -> {
                // The options of a group are matched to its title through a shared parentId.
                helper.setText(R.id.tv_title, item.dataBean.contentText)
                // 统计同一分组下的选项数量，优先使用全部数据
                val count: Int =
                    mAllData?.count { it.itemType == 2 && it.dataBean.parentId == item.dataBean.parentId }
                        ?: data.count { it.itemType == 2 && it.dataBean.parentId == item.dataBean.parentId }
                if (count > minCount * 3) {
                    helper.setVisible(R.id.iv_arrow, true)
                    helper.addOnClickListener(R.id.iv_arrow)
                } else {
                    helper.setVisible(R.id.iv_arrow, false)
                }
                // The arrow icon follows isShowMore even when the arrow is hidden.
                helper.setImageResource(
                    R.id.iv_arrow,
                    if (item.isShowMore) R.mipmap.ic_gray_up else R.mipmap.ic_gray_down
                )
                val ivRightIcon: ImageView = helper.getView(R.id.iv_right_icon)
                // An id of 0 means no icon. setImageResource(0) clears any icon left on a recycled
                // view.
                if (item.dataBean.rightIconId != 0) {
                    ivRightIcon.setImageResource(item.dataBean.rightIconId)
                    ivRightIcon.setOnClickListener {
                        item.dataBean.rightIconClickListener?.onClickListener()
                    }
                } else {
                    ivRightIcon.setImageResource(0)
                }
            }
            2 -> {
                helper.setText(R.id.cb_select, item.dataBean.contentText)
                // isChecked only drives the colours here. This adapter never changes it; the
                // registered child click on cb_select is where a click is reported.
                if (item.dataBean.isChecked) {
                    helper.setTextColor(R.id.cb_select, mContext.resources.getColor(R.color.colorPrimaryMps))
                    helper.setBackgroundRes(R.id.cb_select, R.drawable.shape_filter_child_bg_yes)
                } else {
                    helper.setTextColor(R.id.cb_select, mContext.resources.getColor(R.color.color_333333))
                    helper.setBackgroundRes(R.id.cb_select, R.drawable.shape_filter_child_bg_no)
                }
                helper.addOnClickListener(R.id.cb_select)
            }
            3 -> {
                val editText: EditText = helper.getView(R.id.cb_edit)
                editText.inputType = item.dataBean.inputType
                // A recycled view keeps the previous item's watcher in its tag. Removing it before
                // setText stops the new text from being written into the old item.
                val tag = editText.tag as? TextWatcher
                tag?.let { editText.removeTextChangedListener(it) }
                helper.setText(R.id.cb_edit, item.dataBean.contentText)
                // doAfterTextChanged returns the watcher it adds, which is stored in the tag so
                // the next bind can remove it.
                val textWatcher1 = editText.doAfterTextChanged {
                    item.dataBean.contentText = it?.toString() ?: ""
                }
                editText.tag = textWatcher1
                editText.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        currentEdit = editText
                        currentBean = item
                    }
                    // Returning false lets the EditText still take focus and place the cursor.
                    false
                }
            }
            4 -> {
                val contentText = item.dataBean.contentText
                // For "10,20", min is "10" and max is "20". For "5", max is "". For an empty
                // string, both are "".
                val split = contentText.split(",")
                val min = split.getOrNull(0) ?: ""
                val max = split.getOrNull(1) ?: ""
                val editText: EditText = helper.getView(R.id.cb_min_edit)
                val editText2: EditText = helper.getView(R.id.cb_max_edit)
                editText.inputType = item.dataBean.inputType
                editText2.inputType = item.dataBean.inputType

                var tag = editText.tag as? TextWatcher
                tag?.let { editText.removeTextChangedListener(it) }
                tag = editText2.tag as? TextWatcher
                tag?.let { editText2.removeTextChangedListener(it) }
                // Filled only once the old watchers are gone, so the previous item keeps its range.
                helper.setText(R.id.cb_min_edit, min)
                helper.setText(R.id.cb_max_edit, max)

                val textWatcher2 = editText.doAfterTextChanged {
                    // Each field rewrites only its own half. If contentText is ",20" and the user
                    // types 15 here, it becomes "15,20".
                    val list = (item.dataBean.contentText ?: "").split(",")
                    item.dataBean.contentText = "${it ?: ""},${list.getOrNull(1) ?: ""}"
                }
                editText.tag = textWatcher2

                val textWatcher3 = editText2.doAfterTextChanged {
                    val list = (item.dataBean.contentText ?: "").split(",")
                    item.dataBean.contentText = "${list.getOrNull(0) ?: ""},${it ?: ""}"
                }
                editText2.tag = textWatcher3

                editText.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        currentEdit = editText
                        currentBean = item
                    }
                    false
                }
                editText2.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        currentEdit = editText2
                        currentBean = item
                    }
                    false
                }
            }
            5 -> {
                val tvChoose: TextView = helper.getView(R.id.tv_choose)
                val contentText = item.dataBean.contentText
                tvChoose.text = contentText?:""
                tvChoose.setOnClickListener {
                    // adapterPosition is read at click time, so it reflects the row's position
                    // after later inserts or removals.
                    item.dataBean.onChooseListener?.onChoose(helper.adapterPosition, item.dataBean)
                }
            }
        }
    }
    fun closeCurrentKeyBoard(item: BaseFilterMultipleItem? = null): Boolean {
        // Closes only when the recorded field is focused and belongs to a different item than the
        // one passed. Passing the same item keeps its keyboard open, and the default null closes
        // any focused field.
        val isClose = if (currentEdit != null && currentEdit!!.isFocused && item != currentBean) {
            currentEdit?.context?.let { KeyBoardUtil().closeInputMethod(it, currentEdit) }
            currentEdit?.clearFocus()
            currentEdit = null
            currentBean = null
            true
        } else {
            false
        }
        return isClose
    }

    /**
     * 键盘监听
     */
    private var currentKeyBoardListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Each call clears any open field and swaps the previous layout listener for a new one, so
     * repeated calls do not stack listeners on the view.
     */
    fun resetCurrentKeyBoardListener(view: View) {
        //关闭当前
        closeCurrentKeyBoard()
        //先移除原来的
        view.viewTreeObserver?.removeOnGlobalLayoutListener(currentKeyBoardListener)
        //添加新的
        currentKeyBoardListener = KeyBoardUtil().keyBoardOffListener(view) { status ->
            if (status) {
                // On a true status, a recorded field that has lost focus gets it back, with the
                // cursor placed at the end of its text.
                if (currentEdit != null && currentEdit?.isFocused != true) {
                    currentEdit?.requestFocus()
                    currentEdit?.setSelection(currentEdit?.text?.length ?: 0)
                }
            } else {
                // On a false status, the optional hide callback runs.
                onKeyBoardHideListener?.invoke()
            }
        }
    }
    var onKeyBoardHideListener: (() -> Unit)? = null

    init {
        addItemType(1, R.layout.item_base_filter_title)
        addItemType(2, R.layout.item_base_filter_content)
        addItemType(3, R.layout.item_base_filter_content_edit)
        addItemType(4, R.layout.item_base_filter_content_range)
        addItemType(5, R.layout.item_base_filter_content_choose)
    }
}
