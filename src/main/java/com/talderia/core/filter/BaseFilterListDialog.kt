/*
 * Builds and runs a bottom-sheet filter dialog whose options live in one ordered master list of
 * groups. Each group is a type-1 title row followed by its choice, input and range rows. Callers
 * fill that list through the preset builders, setCustomize, setCustomizeList or the companion's
 * dealData. showDialog then derives the visible subset, collapsing each group to minCount rows of
 * three unless the group is expanded. Taps go through clickProcessing, which applies single- or
 * multi-select rules within a parentId, and each change is followed by resetAdapterData and
 * resetAdapterNavigation so the grid and the optional title column match the shared list. Search
 * validates the range rows, recounts the corner badge and hands the selection, with up to three
 * date ranges, to FilterDialogCallback.
 */
package com.talderia.core.filter

import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dialog.BaseFilterAdapter
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.R
import com.talderia.core.utils.KeyBoardUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ViewUtil

/**
 * An AlertDialog subclass that also serves as the click listener for its footer and close buttons.
 * Use it in this order: construct it, then call initDialog, which looks up every lateinit view and
 * empties both item lists. Next configure it with showTimeSelect, setNavigation, setTimeText and
 * the group builders, register setItemClick, and finally call showDialog. Every builder returns
 * this, so the calls can be chained, and groups appear in the order they are added.
 */
class BaseFilterListDialog(context: Context) : AlertDialog(context), View.OnClickListener {
    private val mContext: Context = context
    /**
     * Inflated when the dialog is constructed. Its child views are looked up, and the view is
     * handed to setView, only inside initDialog.
     */
    private val mView: View = View.inflate(mContext, R.layout.dialog_base_filter, null)

    /**
     * Grid adapter that renders mData. It also receives the whole of mDataAll through setAllData
     * and handles the keyboard for input rows.
     */
    private val mAdapter: BaseFilterAdapter = BaseFilterAdapter()
    /**
     * These lateinit views are assigned in initDialog, and reading any of them earlier throws
     * UninitializedPropertyAccessException. setBottomLeftText, setBottomRightText, setTimeText,
     * showTimeSelect, setNavigation and cleanCheck therefore all need initDialog to have run
     * first.
     */
    private lateinit var tv_next_search: TextView
    private lateinit var tv_cancle: TextView
    private lateinit var iv_delete: ImageView
    private lateinit var rvList: androidx.recyclerview.widget.RecyclerView
    private lateinit var tv_time_title: TextView
    private lateinit var tv_time_title_two: TextView
    private lateinit var tv_time_title_three: TextView
    private lateinit var tv_time: TextView
    private lateinit var tv_time_two: TextView
    private lateinit var tv_time_three: TextView

    //筛选角标
    var mAngleMark: TextView? = null

    /**
     * Stays null until setItemClick is called. Every use goes through a safe call, so without a
     * callback, search still validates, updates the badge and dismisses, while date taps do
     * nothing.
     */
    private var callback: FilterDialogCallback? = null

    //重置时的回调
    private var clearCallback: (() -> Unit)? = null

    /**
     * Master list of every group in display order: one type-1 title row followed by its rows, all
     * sharing the title's parentId. resetAdapterData rewrites each item's position field to its
     * index here, and the click handlers use that index to reach the master entry.
     */
    private val mDataAll: MutableList<BaseFilterMultipleItem> = mutableListOf()
    /**
     * Rows currently given to the adapter: mDataAll minus the rows of collapsed groups beyond
     * minCount rows. The getAdapter* lookups search only this list, so hidden rows are not found
     * there.
     */
    private val mData: MutableList<BaseFilterMultipleItem> = mutableListOf()
    /**
     * The three date ranges hold empty strings when unset and are passed to the callback exactly
     * as stored. Only row one has defaults.
     */
    private var startTime: String = ""
    private var endTime: String = ""
    private var startTimeTwo: String = ""
    private var endTimeTwo: String = ""
    private var startTimeThree: String = ""
    private var endTimeThree: String = ""
    private lateinit var headView: View
    var ll_all: LinearLayout? = null
    /**
     * Number of three-cell rows a collapsed group shows. resetAdapterData lets through minCount *
     * 3 rows after each title, so 1 shows three options and 2 shows six.
     */
    var minCount = 1  //筛选条件折叠栏行数
    /**
     * Filled only by setTimeText with isDefault true. cleanCheck restores row one to these values,
     * and showAngleMark counts row one only when it differs from them.
     */
    var startTimeDefault = ""  //开始时间默认值 设置了默认日期之后点击重置默认日期被重置
    var endTimeDefault = ""  //结束时间默认值
    /**
     * Created afresh by each setNavigation call. While it is null, resetAdapterNavigation and the
     * scroll listener have no title column to update.
     */
    private var mNavigationAdapter: NavigationAdapter? = null
    /**
     * Compared with == true wherever it is read, so null behaves like false.
     */
    var isOpenNavigation: Boolean? = false

    private lateinit var rv_navigation: RecyclerView

    /*minCount 设置筛选条件折叠栏行数，默认：1*/
    fun setMinCount(minCount: Int): BaseFilterListDialog {
        // Also forwarded to the adapter. It affects only the next resetAdapterData, so call it
        // before the first showDialog or follow it with resetData.
        this.minCount = minCount
        mAdapter.setMinCount1(minCount)
        return this
    }


    /**
     * Handles the search button, the reset button and the close icon; initDialog registers this
     * listener on exactly those three views.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_next_search -> {
                // Validation runs first, so an inverted range shows its toast and leaves the
                // dialog open with nothing sent to the callback.
                if (!checkContentRangeInput()) {
                    return
                }
                // Refreshes the badge and gathers the selection before the callback sees it, so
                // the badge matches what was submitted.
                val setMarkGetBackList = setMarkGetBackList()
                // The overload depends on which date rows showTimeSelect made visible. Row three
                // wins even when row two is hidden, then row two; otherwise only row one's range
                // is passed. Callers must implement the overload that matches their setup, because
                // the others default to empty bodies.
                if (tv_time_three.visibility == View.VISIBLE) {
                    callback?.getFilter(
                        startTime,
                        endTime,
                        startTimeTwo,
                        endTimeTwo,
                        startTimeThree,
                        endTimeThree,
                        setMarkGetBackList
                    )
                } else if (tv_time_two.visibility == View.VISIBLE) {
                    callback?.getFilter(
                        startTime,
                        endTime,
                        startTimeTwo,
                        endTimeTwo,
                        setMarkGetBackList
                    )
                } else {
                    callback?.getFilter(startTime, endTime, setMarkGetBackList)
                }

                // Closes only after the callback returns. Selections stay in mDataAll, so
                // reopening with showDialog shows them unchanged.
                dismiss()
            }
            R.id.tv_cancle -> {//重置
                // Reset keeps the dialog open and does not call getFilter. The badge is not
                // recounted until the next search.
                cleanCheck()
            }
            R.id.iv_delete -> {
                // The keyboard of an input row is closed before the dialog goes away. No filter is
                // sent, and edits already made stay in the data.
                mAdapter.closeCurrentKeyBoard()
                dismiss()
            }
        }
    }

    /**
     * 检查范围筛选的输入是否合法（最大值不能小于最小值）
     * @return true-合法，false-不合法
     */
    private fun checkContentRangeInput(): Boolean {
        // Scans every type-4 range row, whose contentText holds min and max joined by a comma. For
        // example, 10,5 parses to min 10 and max 5, shows the toast and returns false, while 5,10
        // passes.
        for (item in mDataAll) {
            if (item.itemType == 4) {
                val range = item.dataBean.contentText.split(",")
                val minVal = range.getOrNull(0)?.toDoubleOrNull()
                val maxVal = range.getOrNull(1)?.toDoubleOrNull()
                // A bound that is missing or not a number becomes null and skips the check, so
                // values such as ",", "5," and "abc,3" are all accepted.
                if (minVal != null && maxVal != null && maxVal < minVal) {
                    ToastUtils.showToast("最大值不能小于最小值")
                    return false
                }
            }
        }
        return true
    }

    /**
     * 刷新角标并返回选中数据，没有选中项的标题补一个空的子项
     */
    fun setMarkGetBackList(): MutableList<BaseFilterDataBean> {
        // Starts from the checked non-title beans returned by showAngleMark, then adds one
        // placeholder for each title whose parentId has nothing selected. For example, titles A
        // and B with one checked option in A give that option plus a placeholder for B, so the
        // callback gets at least one entry for every group.
        val backList = showAngleMark()
        mDataAll.filter { it.itemType == 1 }.forEach { item ->
            if (backList.none { item.dataBean.parentId == it.parentId }) {
                // The placeholder is built from an empty string, the title's parentId and another
                // empty string.
                backList.add(BaseFilterDataBean("", item.dataBean.parentId, ""))
            }
        }
        return backList
    }


    /**
     * Recomputes the corner badge and returns every checked bean except titles. The badge number
     * is the changed date rows plus the groups holding a non-default checked option plus the
     * type-5 rows with text. Without a badge view only the list is built.
     */
    fun showAngleMark(): MutableList<BaseFilterDataBean> {
        val rangeData = mutableListOf<BaseFilterMultipleItem>()
        val setMarkGetBackList = mutableListOf<BaseFilterDataBean>()
        for (item in mDataAll) {
            // A checked type-5 row lands in the returned list here and is therefore not put in
            // rangeData. Unchecked type-5 rows go to rangeData and are counted only by their text.
            if (item.dataBean.isChecked && item.itemType != 1) {
                setMarkGetBackList.add(item.dataBean)
            } else if (item.itemType == 5) {
                rangeData.add(item)
            }
        }
        var timeCount = 0
        // A date row counts only while it is visible and its range differs from the defaults set
        // by setTimeText(..., isDefault = true). Rows two and three have no defaults and count
        // only when they hold a value.
        if (tv_time.visibility == View.VISIBLE && (startTime != startTimeDefault || endTime != endTimeDefault)) {
            timeCount++
        }

        if (tv_time_two.visibility == View.VISIBLE && (startTimeTwo.isNotEmpty() || endTimeTwo.isNotEmpty())) {
            timeCount++
        }

        if (tv_time_three.visibility == View.VISIBLE && (startTimeThree.isNotEmpty() || endTimeThree.isNotEmpty())) {
            timeCount++
        }

        // Counts groups, not options: checked options whose isDefault is false are reduced to a
        // set of parentIds. For example, two options checked in one multi-select group plus one
        // option in another group give 2.
        val checkTagCount = setMarkGetBackList
            .filter { it.isChecked && !it.isDefault }
            .map { it.parentId }
            .toSet()
            .count()

        // A type-5 row counts when its contentText is non-empty, whether or not it is checked.
        val rangeCount = rangeData.count {
            !it.dataBean.contentText.isNullOrEmpty()
        }

        // For example, row one changed from its defaults (1), choices in two groups (2) and one
        // filled type-5 row (1) show 4. A total of 0 hides the badge and blanks its text.
        val virtualCount = timeCount + checkTagCount + rangeCount
        if (virtualCount == 0) {
            mAngleMark?.visibility = View.GONE
            mAngleMark?.text = ""
        } else {
            mAngleMark?.visibility = View.VISIBLE
            mAngleMark?.text = virtualCount.toString()
        }
        return setMarkGetBackList
    }

    /**
     * Stores the view that showAngleMark updates. Without it the badge steps are skipped by safe
     * calls.
     */
    fun setAngleMark(mAngleMark: TextView): BaseFilterListDialog {
        this.mAngleMark = mAngleMark
        return this
    }

    /**
     * Writes straight to a lateinit view, so it must follow initDialog.
     */
    fun setBottomLeftText(text: String): BaseFilterListDialog {
        tv_cancle.text = text
        return this
    }

    fun setBottomRightText(text: String): BaseFilterListDialog {
        tv_next_search.text = text
        return this
    }

    /**
     * Stores row one's range, turning null into an empty string, and shows it on tv_time; it must
     * follow initDialog. With isDefault true the same values also become the defaults that
     * cleanCheck restores and that showAngleMark compares against.
     */
    fun setTimeText(
        startTime: String?,  //可为空
        endTime: String?,    //可为空
        isDefault:Boolean = false
    ): BaseFilterListDialog {
        this.startTime = startTime ?: ""
        this.endTime = endTime ?: ""
        // An empty end shows the start alone; otherwise both are joined by a dash, so start A and
        // end B read A — B.
        if (this.endTime.isEmpty()) {
            tv_time.text = this.startTime
        } else {
            tv_time.text = "${this.startTime} — ${this.endTime}"
        }
        // Only this path sets defaults. A later call without isDefault changes the current range
        // but keeps the old defaults, so the badge then counts row one.
        if (isDefault) {
            this.startTimeDefault = this.startTime
            this.endTimeDefault = this.endTime
        }

        return this
    }

    //第二个时间选择
    fun setTimeTextTwo(
        startTime: String?,
        endTime: String?
    ): BaseFilterListDialog {
        // This row has no defaults of its own. showAngleMark counts it only when it holds a value.
        startTimeTwo = startTime ?: ""
        endTimeTwo = endTime ?: ""
        // Same display rule as row one: the start alone when the end is empty, otherwise start —
        // end. Needs initDialog.
        if (endTimeTwo.isEmpty()) {
            tv_time_two.text = startTimeTwo
        } else {
            tv_time_two.text = "$startTimeTwo — $endTimeTwo"
        }
        return this
    }

    //第三个时间选择
    fun setTimeTextThree(
        startTime: String?,
        endTime: String?
    ): BaseFilterListDialog {
        // Same rule as the second row: it counts only when it holds a value.
        startTimeThree = startTime ?: ""
        endTimeThree = endTime ?: ""
        if (endTimeThree.isEmpty()) {
            tv_time_three.text = startTimeThree
        } else {
            tv_time_three.text = "$startTimeThree — $endTimeThree"
        }
        return this
    }

    //获取标题对应名称
    fun getParentName(parentId: String?): String? {
        // Returns the contentText of the first type-1 row with this parentId, or null when no such
        // title exists.
        return mDataAll.firstOrNull {
            it.itemType == 1 && it.dataBean.parentId == parentId
        }?.dataBean?.contentText
    }

    /**
     * Fraction of the display height used for the window and for ll_all; it is read only in
     * showDialog.
     */
    var heightPercentage: Float = 0.85f

    //设置dialog高度
    fun setListHeight(heightPercentage: Float):BaseFilterListDialog {
         // Takes effect on the next showDialog, which recomputes the window size.
         this.heightPercentage = heightPercentage
        return this
    }

    fun setItemClick(callback: FilterDialogCallback): BaseFilterListDialog {
        // Replaces any earlier callback; only one receiver is kept.
        this.callback = callback
        return this
    }

    /**
     * 设置重置回调
     * @param callback 重置回调
     */
    fun setClearClick(callback: (() -> Unit)? = null): BaseFilterListDialog {
        // Passing null, or nothing, removes the reset callback. The callback runs at the end of
        // cleanCheck, after the data and the adapter are reset.
        clearCallback = callback
        return this
    }


    /*刷新外部标题选中状态*/
    fun resetAdapterNavigation() {
        // Does nothing unless navigation is on. For each parentId it calls setChildCheck(true) on
        // the title when any non-title row of the group is checked and not default. It then
        // replaces the navigation list with all titles in mDataAll order.
        if (isOpenNavigation == true) {
            val groupedItems = mDataAll.groupBy { it.dataBean.parentId }
            groupedItems.forEach { (_, items) ->
                val groupItem = items.firstOrNull { it.itemType == 1 } ?: return@forEach
                // Rows whose isDefault is true do not mark the title, which is the same exclusion
                // showAngleMark applies to the badge.
                val hasCheckedChild = items.any { item ->
                    item.itemType != 1 &&
                            item.dataBean.isChecked &&
                            !item.dataBean.isDefault
                }
                groupItem.setChildCheck(hasCheckedChild)
            }
            // The navigation column lists every title, including the titles of collapsed groups,
            // because the filter reads mDataAll rather than mData.
            mNavigationAdapter?.setNewData(mDataAll.filter { it.itemType == 1 })
        }
    }

    /**
     * 设置是否开启导航
     */
    fun setNavigation(isOpenNavigation: Boolean): BaseFilterListDialog {
        // The flag is stored before initNavigation, so the visibility choice, the scroll listener
        // and resetAdapterNavigation all read the new value.
        this.isOpenNavigation = isOpenNavigation
        // initNavigation shows or hides the column by the flag and installs the adapter. Call
        // this only after initDialog.
        initNavigation()
        return this
    }

    private fun initNavigation() {
        // The view_navigation view is shown or hidden together with the title column.
        val viewNavigation = mView.findViewById<View>(R.id.view_navigation)
        val navigationVisibility = if (isOpenNavigation == true) View.VISIBLE else View.GONE
        rv_navigation.visibility = navigationVisibility
        viewNavigation.visibility = navigationVisibility
        // A new adapter is built on every call, so the title list stays empty until
        // resetAdapterNavigation, or the first build in showDialog, fills it.
        mNavigationAdapter = NavigationAdapter()
        rv_navigation.layoutManager = LinearLayoutManager(mContext)
        rv_navigation.adapter = mNavigationAdapter
        // Tapping a title scrolls the grid to that group's first displayed row and records the
        // title's parentId on the navigation adapter.
        mNavigationAdapter?.setOnItemClickListener { _, _, position ->
            val item = mNavigationAdapter?.data?.get(position)
            mNavigationAdapter?.parentId = item?.dataBean?.parentId
            var index = 0
            // Searches mAdapter.data, the displayed rows, so the index is an adapter-data index.
            // Adding headerLayoutCount turns it into a RecyclerView position: index 7 with one
            // header scrolls to position 8 at offset 0.
            mAdapter.data.forEachIndexed { idx, item1 ->
                if (item1.dataBean.parentId == item?.dataBean?.parentId) {
                    index = idx
                    // All scroll listeners are removed before the jump, so the programmatic scroll
                    // does not run the onScrolled logic and overwrite the tapped title's parentId
                    // with whichever row ends up first.
                    rvList.clearOnScrollListeners()
                    (rvList.layoutManager as GridLayoutManager).scrollToPositionWithOffset(index + mAdapter.headerLayoutCount, 0)
                    mNavigationAdapter?.notifyItemRangeChanged(
                        0,
                        mNavigationAdapter?.data?.size ?: 0,
                        mNavigationAdapter?.data
                    )
                    // The listener is re-added on a later turn of the message queue, after the
                    // scroll request. It has to be re-added here because clearOnScrollListeners
                    // removed it.
                    rvList.post {
                        addScrollListener()
                    }
                    // Stops at the first matching row; other rows of the same group are not
                    // considered.
                    return@setOnItemClickListener
                }

            }

        }
    }


    /*==初始化dialog==*/
    fun initDialog(): BaseFilterListDialog {
        // Binds every view, wires the listeners, installs the grid adapter and the keyboard
        // handler, passes the content to setView and empties mData and mDataAll. Call it once,
        // right after construction and before any builder, setter or showDialog.
        tv_cancle = mView.findViewById(R.id.tv_cancle)
        tv_next_search = mView.findViewById(R.id.tv_next_search)
        rv_navigation = mView.findViewById(R.id.rv_navigation)
        tv_next_search.setOnClickListener(this)
        tv_cancle.setOnClickListener(this)
        rvList = mView.findViewById(R.id.rv_list)
        iv_delete = mView.findViewById(R.id.iv_delete)
        iv_delete.setOnClickListener(this)
        ll_all = mView.findViewById(R.id.ll_all)

        // The header holding the three date rows is inflated here but is attached to the adapter
        // only by showTimeSelect.
        headView = View.inflate(mContext, R.layout.item_base_filter_head, null)
        tv_time = headView.findViewById(R.id.tv_time)
        tv_time_two = headView.findViewById(R.id.tv_time_two)
        tv_time_three = headView.findViewById(R.id.tv_time_three)
        tv_time_title = headView.findViewById(R.id.tv_time_title)
        tv_time_title_two = headView.findViewById(R.id.tv_time_title_two)
        tv_time_title_three = headView.findViewById(R.id.tv_time_title_three)
        // The dialog does not pick dates itself. Taps hand the stored range to the callback, which
        // is expected to answer through setTimeText, setTimeTextTwo or setTimeTextThree.
        tv_time.setOnClickListener {
            callback?.selectTime(startTime, endTime)
        }
        tv_time_two.setOnClickListener {
            callback?.selectTimeTwo(startTimeTwo, endTimeTwo)

        }
        tv_time_three.setOnClickListener {
            callback?.selectTimeThree(startTimeThree, endTimeThree)
        }
        // Three columns: with the span lookup below, type-2 options sit three to a row and every
        // other item type fills a whole row.
        rvList.layoutManager = GridLayoutManager(mContext, 3)
        // Positions here index mAdapter.data directly. A title, input or range row spans 3 columns
        // and a plain option spans 1.
        mAdapter.setSpanSizeLookup { _, position ->
            when (mAdapter.data[position].itemType) {
                2 -> 1
                else -> 3
            }
        }
        rvList.adapter = mAdapter
        // setView is called before the dialog is first shown, which AlertDialog requires for
        // custom content.
        setView(mView)
        setCancelable(true)
        // Both lists are emptied here, so groups added before initDialog are discarded.
        mData.clear()
        mDataAll.clear()
        // Handles the expand arrow on titles and the check box on options.
        mAdapter.setOnItemChildClickListener { _, view, position ->
            val item = mAdapter.data[position]
            // When the adapter reports that this tap only closed an open keyboard, the tap goes no
            // further.
            if (mAdapter.closeCurrentKeyBoard(item))  //收起键盘
                return@setOnItemChildClickListener
            // item.position is the master index written by resetAdapterData. Edits go through
            // mDataAll, so they survive the rebuild of mData.
            val index = item.position
            if (view.id == R.id.iv_arrow) {
                // Flips expansion for this title and rebuilds mData, which then shows every row of
                // the group or trims it back to minCount rows.
                mDataAll[index].isShowMore = !mDataAll[index].isShowMore
                resetAdapterData()
            } else if (view.id == R.id.cb_select) {
                // Tapping a checked option only unchecks it, on both the row and its master entry.
                // No group rule runs, so a single-select group can be left with nothing checked,
                // and the grid is redrawn without rebuilding mData.
                if (item.dataBean.isChecked) {
                    mDataAll[index].dataBean.isChecked = false
                    item.dataBean.isChecked = false
                    mAdapter.notifyDataSetChanged()
                    resetAdapterNavigation()
                    return@setOnItemChildClickListener
                }
                // Tapping an unchecked option checks it and applies the group's single- or
                // multi-select rule, then the grid and title column are rebuilt.
                clickProcessing(mDataAll[index].dataBean)
                resetAdapterData()
                resetAdapterNavigation()
            }
        }
        //处理自定义输入框
        mAdapter.onKeyBoardHideListener = {
            var refresh = false
            mData.forEach { dataItem ->
                // 仅处理自定义输入类型 (类型为 3)
                if (dataItem.itemType == 3 &&
                    dataItem.dataBean.contentText != dataItem.dataBean.childId) {

                    // Runs when the adapter reports the keyboard hidden. Only type-3 input rows
                    // whose text differs from their childId are processed, which is how an input
                    // that was already committed gets skipped. For example, after typing 45 in the
                    // row built by setUnCollectDays, the text 45 differs from childId -2, so the
                    // row is checked through clickProcessing and its childId becomes 45.
                    when {
                        // 情况1: 清空了文本，但该项之前是选中状态
                        dataItem.dataBean.contentText.isNullOrEmpty() && dataItem.dataBean.isChecked -> {
                            // 选中同组（8837）的“全部”项
                            mDataAll.forEach {
                                // Clearing a checked input selects the option with an empty
                                // childId, but only in the group whose parentId is 8837. In every
                                // other group, clearing the text leaves the check state untouched.
                                if (it.dataBean.parentId == dataItem.dataBean.parentId &&
                                    it.dataBean.parentId == "8837" &&
                                    it.dataBean.childId == ""
                                ) {
                                    clickProcessing(it.dataBean)
                                    refresh = true
                                }
                            }
                            // 重置当前输入项的状态
                            if (refresh) {
                                // -2 is the same childId that setUnCollectDays and cleanCheck give
                                // the input row, so the row returns to its resting state.
                                dataItem.dataBean.childId = "-2"
                            }
                        }

                        // 情况2: 有有效的输入文本
                        dataItem.dataBean.contentText.isNotEmpty() -> {
                            // 如果该项之前未被选中，需要进行点击处理以标记为选中
                            if (dataItem.dataBean.isChecked.not()) {
                                // 通过 position 取 mDataAll 中对应的数据
                                clickProcessing(mDataAll[dataItem.position].dataBean)
                                // An already checked row only takes the new text into its childId;
                                // its check state does not change, so it sets no refresh.
                                refresh = true
                            }
                            // 更新 childId 为当前输入的文本
                            dataItem.dataBean.childId = dataItem.dataBean.contentText
                        }
                    }
                }
            }

            // 如果状态有更新，统一刷新适配器
            if (refresh) {
                // The grid and title column are rebuilt once after the loop, not once per row.
                resetAdapterData()
                resetAdapterNavigation()
            }
        }
        // Installs the first scroll listener. The navigation click handler removes and re-adds it
        // around its own scrolls.
        addScrollListener()
        return this
    }

    private fun addScrollListener() {
        rvList.addOnScrollListener(object :
            androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (isOpenNavigation == true ) {
                    // The cast holds because initDialog gives rvList a GridLayoutManager. The
                    // listener does nothing unless navigation is on.
                    val layoutManager =
                        recyclerView.layoutManager as GridLayoutManager
                    val firstCompletelyVisibleItemPosition =
                        layoutManager.findFirstCompletelyVisibleItemPosition()
                    // Subtracts the header count to go from a RecyclerView position to an
                    // adapter-data index. With one header and first fully visible position 5, it
                    // reads mAdapter.data[4]. The header itself, or no fully visible row, gives a
                    // negative index, getOrNull returns null and the listener stops.
                    val parentId =
                        mAdapter.data.getOrNull(firstCompletelyVisibleItemPosition - mAdapter.headerLayoutCount)?.dataBean?.parentId
                            ?: return
                    //滑动到下个选中的item
                    if (mNavigationAdapter?.parentId != parentId) {
                        // Only a change of group touches the title column, so scrolling within one
                        // group does no extra work.
                        mNavigationAdapter?.parentId = parentId
                        // Every matching title triggers a scroll, so with repeated parentIds the
                        // column ends at the last match.
                        mNavigationAdapter?.data?.forEachIndexed { index, item1 ->
                            if (item1.dataBean.parentId == parentId) {
                                rv_navigation.scrollToPosition(index)
                            }
                        }
                        mNavigationAdapter?.notifyItemRangeChanged(
                            0,
                            mNavigationAdapter?.data?.size ?: 0,
                            mNavigationAdapter?.data
                        )

                    }
                }

            }
        })
    }


    //筛选处理
    private fun clickProcessing(mDataAllItem: BaseFilterDataBean) {
        // The given bean is always checked first. What else gets cleared depends on that bean's
        // own isMoreSelect flag, not on the group's. Siblings are matched by parentId and told
        // apart by childId.
        mDataAllItem.isChecked = true

        // Single-select: every other checked row of the group is cleared. A sibling sharing the
        // same childId is left as it is.
        if (!mDataAllItem.isMoreSelect) {
            mDataAll.forEach {
                if ((it.dataBean.parentId == mDataAllItem.parentId) &&
                    (it.dataBean.childId != mDataAllItem.childId) &&
                    (it.dataBean.isChecked)
                ) {
                    it.dataBean.isChecked = false
                }
            }
        } else {
            // Multi-select: choosing the row with an empty childId clears all specific rows, and
            // choosing a specific row clears only the empty-childId row. In setOrderStatusMore,
            // picking 已完成 clears 全部 but keeps any checked 未发货 and 部分发货 rows.
            if (mDataAllItem.childId == "") {
                mDataAll.forEach {
                    if ((it.dataBean.parentId == mDataAllItem.parentId) && (it.dataBean.childId != mDataAllItem.childId) && it.dataBean.childId != "") {
                        it.dataBean.isChecked = false
                    }
                }
            } else {
                mDataAll.forEach {
                    if ((it.dataBean.parentId == mDataAllItem.parentId) && (it.dataBean.childId != mDataAllItem.childId) && it.dataBean.childId == "") {
                        it.dataBean.isChecked = false
                    }
                }
            }

        }

    }

    /*刷新適配器數據*/
    fun resetAdapterData(newDataList: List<BaseFilterMultipleItem>? = null) {
        // Rebuilds the displayed list from mDataAll, optionally replacing mDataAll first, then
        // hands both lists to the adapter. With minCount 1, a title with five options yields the
        // title plus options 1 to 3; options 4 and 5 appear only once the title's isShowMore is
        // true.
        mData.clear()
        // A non-null argument replaces the whole master list; null rebuilds from the current one.
        newDataList?.let {
            mDataAll.clear()
            mDataAll.addAll(it)
        }
        // position counts the rows since the last title, with the title itself at 0, and
        // isShowMore carries the current title's expansion down to its rows. Rows before any title
        // count from 0 with expansion off.
        var position = 0
        var isShowMore = false
        mDataAll.forEachIndexed { index, item ->
            item.position = index
            if (item.itemType == 1) {
                position = 0
                isShowMore = item.isShowMore
            } else {
                position++
            }
            if (isShowMore) {
                mData.add(item)
            } else {
                // Collapsed groups keep rows whose count is at most minCount * 3, which is
                // minCount grid rows at three cells each. The title, at 0, always passes.
                if (position <= minCount * 3) {
                    mData.add(item)
                }
            }
        }
        // The adapter gets the full master list as well as the visible subset.
        mAdapter.setAllData(mDataAll)
        mAdapter.setNewData(mData)
    }

    /*是否显示时间选择*/
    fun showTimeSelect(
        isShowTwo: Boolean = false,
        timeTitle: String? = "创建日期", timeTitleTwo: String? = "创建日期"
        ,isShowThree: Boolean? = false, timeTitleThree: String? = "创建时间"
    ): BaseFilterListDialog {
        // Attaches the date header to the grid, which shifts every adapter position by
        // headerLayoutCount. The scroll and navigation code already add or subtract that count.
        // Needs initDialog.
        mAdapter.setHeaderView(headView)
        // Rows two and three are hidden first and then shown only when asked, so a repeat call can
        // also hide them. Their visibility then selects the getFilter overload and decides whether
        // showAngleMark counts them. Row one's visibility is not changed here.
        tv_time_two.visibility = View.GONE
        tv_time_title_two.visibility = View.GONE
        tv_time_three.visibility = View.GONE
        tv_time_title_three.visibility = View.GONE
        if (isShowThree ==true) {
            tv_time_three.visibility = View.VISIBLE
            tv_time_title_three.visibility = View.VISIBLE
        }
        if (isShowTwo ) {
            tv_time_two.visibility = View.VISIBLE
            tv_time_title_two.visibility = View.VISIBLE
        }
        // A null title sets empty text on its TextView.
        tv_time_title.text = timeTitle
        tv_time_title_two.text = timeTitleTwo
        tv_time_title_three.text = timeTitleThree
        return this
    }

    /**
     * Shows the dialog as a bottom sheet. It returns at once if the dialog is already visible; on
     * a call that finds mData empty, it first builds the grid and the title column.
     */
    fun showDialog(): BaseFilterListDialog {
        if (isShowing){
            return this
        }
        // mData is built only while it is empty, so groups added after the first build stay hidden
        // until resetData is called.
        if (mData.isEmpty()) {
            resetAdapterData()
            resetAdapterNavigation()
        }
        show()
        // The keyboard layout listener is attached on every show that gets this far.
        if (mView is ViewGroup) {
            KeyBoardUtil().addLayoutListener(mView, rvList)
        }
        // The adapter's keyboard tracking is reset against the list each time the dialog is shown.
        mAdapter.resetCurrentKeyBoardListener(rvList)
        // Window settings are applied after show(), once the dialog's window has been set up.
        window?.setWindowAnimations(R.style.Animation_Bottom_Dialog)
        window?.setBackgroundDrawable(null)
        val layoutParams = window?.attributes
        layoutParams?.gravity = Gravity.BOTTOM
        val windowManager = window?.windowManager
        val display = windowManager?.defaultDisplay
        // Width is the full display width, and height is the display height times
        // heightPercentage. A 2000-pixel display with the default 0.85 gives 1700 pixels, and
        // ll_all gets the same height.
        layoutParams?.width = display?.width!!    //设置宽度全屏
        layoutParams?.height = (display?.height!! * heightPercentage).toInt()   //按比例设置高度
        ViewUtil.setViewHeightPx(ll_all, (display?.height!! * heightPercentage).toInt())
        window?.attributes = layoutParams
        // Clearing this flag lets input rows bring up the soft keyboard, and adjustResize shrinks
        // the window instead of covering the list while the keyboard is open.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return this
    }

    /**
     * 恢复单个选中状态
     */
    fun setSingleRestoreState(parentId: String, childId: String?) {
        // A null childId is ignored. The first entry matching both ids is checked through
        // clickProcessing. The adapter is not refreshed, so call resetData or notifyDataSetChanged
        // after restoring.
        if (childId == null) return
        val firstOrNull =
            mDataAll.firstOrNull { data -> data.dataBean.parentId == parentId && data.dataBean.childId == childId }
        firstOrNull?.let { data ->
            clickProcessing(data.dataBean)
        }

    }

    /**
     * 用于指定筛选(其他标题不影响)及是否是单选
     * @param  isSingleSelect 默认单选 true 否则 多选
     * @param  parentId 标题标识
     * @param  childId 子项标识
     */
    fun selected(parentId: String, childId: String, isSingleSelect: Boolean = true
    ) {
        // Only the group's type-2 options are touched. Unlike clickProcessing, this ignores
        // isMoreSelect and the empty-childId rule: single mode leaves only matching options
        // checked, and multi mode adds the match and keeps the rest.
        mDataAll.forEach {
            if (it.dataBean.parentId == parentId && it.itemType == 2) {
                if (it.dataBean.childId == childId) {
                    it.dataBean.isChecked = true
                } else if (isSingleSelect) {
                    // 单选模式下取消其他选中
                    it.dataBean.isChecked = false
                }
            }
        }
        // mData holds the same item objects as mDataAll, so a redraw shows the change; collapsing
        // is not recalculated.
        mAdapter.notifyDataSetChanged()
        resetAdapterNavigation()
    }

    /**
     * 获取指定标题下选中的子项
     */
    fun getSelectedDataList(parentId: String): MutableList<BaseFilterMultipleItem> {
        // Searches the master list, so checked options hidden in a collapsed group are included;
        // input and range rows are not.
        val selectedList = mutableListOf<BaseFilterMultipleItem>()
        mDataAll.forEach {
            if (it.dataBean.parentId == parentId
                && it.itemType == 2
                && it.dataBean.isChecked
            ) {
                selectedList.add(it)
            }
        }
        return selectedList
    }

    /**
     * 查询指定数据在适配器中的实际数据
     * @param parentId 父级ID
     * @param childId 子级ID
     */
    fun getAdapterData(parentId: String, childId: String): BaseFilterMultipleItem? {
        // Searches only mData. A row hidden by collapsing returns null even though it exists in
        // mDataAll.
        return mData.firstOrNull { it.dataBean.parentId == parentId && it.dataBean.childId == childId }
    }

    /**
     * 查询指定标题下所有数据
     */
    fun getAdapterDataList(parentId: String): MutableList<BaseFilterMultipleItem> {
        val selectedList = mutableListOf<BaseFilterMultipleItem>()
        // Also limited to the group's displayed rows, title included.
        mData.forEach {
            if (it.dataBean.parentId == parentId) {
                selectedList.add(it)
            }
        }
        return selectedList
    }

    /**
     * 在 mData 列表中查找指定 ItemType 的第一个 parentId 在何index位置
     * @param parentId
     * @param itemType
     * @return 如果找到，则返回其在 mData 列表中的索引（从0开始）；如果未找到，则返回 -1。
     */
    fun getAdapterItemPositionByItemType(parentId: String, itemType: Int): Int {
        // The index is into mData; add headerLayoutCount when a RecyclerView position is needed.
        return mData.indexOfFirst {
            it.dataBean.parentId == parentId && it.itemType == itemType
        }
    }

    /*刷新整个适配器*/
    fun updateAllAdapterView() {
        // Redraws only; mData is not recomputed. Use resetData when collapsing or group membership
        // has changed.
        mAdapter.notifyDataSetChanged()
    }

    /*自定义筛选条件*/
    fun setCustomize(
        parentName: String,
        parentId: String,
        data: List<BaseFilterDataBean>,
    ): BaseFilterListDialog {
        // Appends a title whose count is data.size, followed by one option row per bean, without
        // adding a 全部 row. The beans are used as given, so their own flags decide the initial
        // checks and the select mode.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, data.size, BaseFilterDataBean(
                    parentName, parentId
                )
            )
        )
        data.forEach {
            mDataAll.add(BaseFilterMultipleItem(2, it))
        }
        return this
    }

    /**
     * 添加自定义数据列表到筛选项中
     * @param data 自定义筛选数据列表
     */
    fun setCustomizeList(data: List<BaseFilterMultipleItem>): BaseFilterListDialog {
        // Appends prepared items unchanged, such as a list built by dealData. In resetAdapterData,
        // rows placed before their title are counted as part of the previous group.
        mDataAll.addAll(data)
        return this
    }

    /**
     * 获取所有筛选数据
     * @return 所有筛选数据列表
     */
    fun getFilterData(): MutableList<BaseFilterMultipleItem> {
        // Returns the live master list, not a copy. Edits to it change the dialog and need
        // resetData before they show.
        return mDataAll
    }

    /*刷新数据*/
    fun notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged()
    }

    /*通过position更新条目数据*/
    fun notifyItemChanged(position: Int) {
        // position is an adapter position, so it includes the date header when showTimeSelect has
        // attached one.
        mAdapter.notifyItemChanged(position)
    }

    /*获取全部数据*/
    fun getAllDataList(): MutableList<BaseFilterMultipleItem> {
        return mDataAll
    }

    /*刷新某个筛选项*/
    fun replaceData(parentId: String, newDataList: List<BaseFilterMultipleItem>) {
        //根据parentId删除本次刷新的旧数据,只有mDataAll刷新完了，其他才会刷新
        var startIndex = -1
        // Removes every item with this parentId, remembering where the first one was, and inserts
        // the new list there. A group at indices 4 to 8 is removed and the new items start at
        // index 4. If the parentId is not present, nothing is inserted, so this cannot add a new
        // group.
        val iterator = mDataAll.iterator()
        var index = 0
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.dataBean.parentId == parentId) {
                //记录要删除的起始索引
                if (startIndex == -1) {
                    startIndex = index
                }
                iterator.remove()
            }
            index++
        }
        //添加新的数据到相应位置
        if (startIndex != -1) {
            // startIndex stays valid after the removals, because every removed item sat at or
            // after it.
            mDataAll.addAll(startIndex, newDataList)
        }
        resetData()
    }

    /*刷新数据*/
    fun resetData() {
        // Rebuilds both the grid and the title column from mDataAll.
        resetAdapterData()
        resetAdapterNavigation()
    }

    /**
     * 选择指定数据项
     * @param mDataItem 要选择的数据项
     */
    fun selectItemData(mDataItem: BaseFilterDataBean) {
        // Selects one bean as if it had been tapped, refreshes, then triggers the search button.
        // Ranges are validated, the callback fires and the dialog closes, unless a range is
        // inverted.
        clickProcessing(mDataItem)
        resetAdapterData()
        resetAdapterNavigation()
        tv_next_search.callOnClick()
    }

    //帐户状态
    //添加全部
    fun setAccountsStatus(): BaseFilterListDialog {
        // Each preset below appends one type-1 title, whose second argument dealData computes as 1
        // + source items + extraCount, then type-2 options built from index, label, parentId and
        // childId. Two optional flags may follow: the sixth is the slot dealData fills with
        // isMoreSelect, and the fifth is the one dealData sets true on its 全部 row when no id is
        // preselected. Here that fifth flag sits on the option with childId 1 instead of on 全部.
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("状态", "9373")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "9373", "")))
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已核账", "9373", "1", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "已作废", "9373", "2")
            )
        )
        return this
    }

    /**
     * Here 全部 carries the fifth flag, whereas setAccountsStatus puts it on a specific option.
     */
    fun setProductDueStatus(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("到期状态", "9379")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9379", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "未设置", "9379", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "未到期", "9379", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "已过期", "9379", "2")
            )
        )
        return this
    }

    //商品状态
    //添加全部
    fun setCommodityStatus(): BaseFilterListDialog {
        // Shares parentId 8810 with setCommodityStatus1. Groups are keyed by parentId in
        // clickProcessing, replaceData, getParentName and the title column, so a dialog should
        // contain only one of the two.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("商品状态", "8810")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8810", "")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已启用", "8810", "1", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "已停用", "8810", "2")
            )
        )
        return this
    }

    /**
     * Same parentId and layout as setCommodityStatus, but with different labels and with childIds
     * 1 and 0 for its two specific options.
     */
    fun setCommodityStatus1(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("商品状态", "8810")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8810", "")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "未禁用", "8810", "1", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "已禁用", "8810", "0")
            )
        )
        return this
    }

    /**
     * Parent 9362, with 全部 flagged and two specific options.
     */
    fun setAccountStatus(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("账款类型", "9362")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9362", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "欠款", "9362", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "结余", "9362", "2")
            )
        )
        return this
    }

    //库存状态
    //添加全部
    fun setStockStatus(): BaseFilterListDialog {
        // Four option rows, so a collapsed group with minCount 1 shows 全部, 有库存 and 无库存 and hides
        // 负库存 until expanded.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 4,
                BaseFilterDataBean("库存状态", "8830")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8830", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "有库存", "8830", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "无库存", "8830", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "负库存", "8830", "2")
            )
        )
        return this
    }

    //供应商
    //添加全部
    fun setSuppler(
        data: List<BaseFilterDataBean>,
        clickListener: BaseFilterDataBean.ClickListener? = null
    ): BaseFilterListDialog {
        // Uses the title constructor with the search icon and click listener only when a listener
        // is given. No 全部 row is added and the beans are appended as they come, so their flags
        // decide selection; the title count is data.size.
        val dataBean = if (clickListener == null) {
            BaseFilterDataBean(
                "供应商", "8811"
            )
        } else {
            BaseFilterDataBean(
                "供应商",
                "8811",
                R.mipmap.ic_search_black,
                clickListener
            )
        }
        mDataAll.add(
            BaseFilterMultipleItem(
                1,
                data.size, dataBean
            )
        )
        // The order of data is the display order.
        data.forEachIndexed { index, it ->
            mDataAll.add(BaseFilterMultipleItem(2, it))
        }
        return this
    }

    //订单状态
    //添加全部
    fun setOrderStatus(): BaseFilterListDialog {
        // Parent 8812 is shared by many order-status presets below. Add only one of them per
        // dialog, for the reason given at setCommodityStatus.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 5,
                BaseFilterDataBean("订单状态", "8812")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8812", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "未发货", "8812", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "部分发货", "8812", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "已完成", "8812", "2")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(4, "已作废", "8812", "-1")
            )
        )
        return this
    }

    /**
     * Multi-select variant: every option passes true in the sixth slot, so clickProcessing keeps
     * several specific statuses checked together and clears them only when 全部 is picked.
     */
    fun setOrderStatusMore(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 5,
                BaseFilterDataBean("订单状态", "8812")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    0, "全部", "8812", "", false, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    1, "未发货", "8812", "0", true, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    2, "部分发货", "8812", "1", true, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    3, "未退货", "8812", "4", true, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    4, "部分退货", "8812", "5", true, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    5, "已完成", "8812", "2", false, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    6, "已作废", "8812", "-1", false, true
                )
            )
        )
        return this
    }

    /**
     * Same options and flags as setOrderStatusMore, except that the 已完成 row carries the fifth flag
     * here.
     */
    fun setOrderStatusMoreReserve(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 5,
                BaseFilterDataBean("订单状态", "8812")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    0, "全部", "8812", "", false, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    1, "未发货", "8812", "0", true, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    2, "部分发货", "8812", "1", true, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    3, "未退货", "8812", "4", true, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    4, "部分退货", "8812", "5", true, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    3, "已完成", "8812", "2", true, true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    4, "已作废", "8812", "-1", false, true
                )
            )
        )
        return this
    }

    /**
     * Three-option status group in which 已完成, childId 3, carries the fifth flag.
     */
    fun setOrderTypeWarehouse(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("订单状态", "8812")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8812", "")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已完成", "8812", "3", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "已作废", "8812", "4")
            )
        )
        return this
    }

    /**
     * Multi-select group in which no row carries the fifth flag.
     */
    fun setWarehouseOutStatus(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 4,
                BaseFilterDataBean("出库状态", "9385")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2, BaseFilterDataBean(
                    0,
                    "全部",
                    "9385",
                    "",
                    false,
                    true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2, BaseFilterDataBean(
                    1,
                    "未出库",
                    "9385",
                    "1",
                    false,
                    true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2, BaseFilterDataBean(
                    2,
                    "配货中",
                    "9385",
                    "2",
                    false,
                    true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2, BaseFilterDataBean(
                    3,
                    "已出库",
                    "9385",
                    "3",
                    false,
                    true
                )
            )
        )
        return this
    }

    /**
     * Same shape as setPurchaseOrderStatusSimple, but uses childIds 4 and 5 for its two specific
     * options.
     */
    fun setOrderStatusSimple(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("订单状态", "8812")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8812", "")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已完成", "8812", "4", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "已作废", "8812", "5")
            )
        )
        return this
    }

    /**
     * Uses childIds 3 and 4; the labels match setOrderStatusSimple.
     */
    fun setPurchaseOrderStatusSimple(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("订单状态", "8812")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8812", "")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已完成", "8812", "3", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "已作废", "8812", "4")
            )
        )
        return this
    }

    /**
     * type only switches the label of the option with childId 2: 1 gives 已出库, any other value
     * gives 待入库. All rows are multi-select, and the middle three carry the fifth flag.
     */
    fun setOrderStatus1(type: Int): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 5,
                BaseFilterDataBean("订单状态", "8812")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    0,
                    "全部",
                    "8812",
                    "",
                    false,
                    true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    1,
                    "待出库",
                    "8812",
                    "1",
                    true,
                    true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    2,
                    if (type == 1) "已出库" else "待入库",
                    "8812",
                    "2",
                    true,
                    true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    3,
                    "调拨完成",
                    "8812",
                    "3",
                    true,
                    true
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(
                    4,
                    "已作废",
                    "8812",
                    "0",
                    false,
                    true
                )
            )
        )
        return this
    }

    /**
     * Order-type group under parent 9357, which setOrderType2 also uses.
     */
    fun setOrderType1(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 5,
                BaseFilterDataBean("订单类型", "9357")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9357", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "销售单", "9357", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "退货单", "9357", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "换货单", "9357", "2")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(4, "充值单", "9357", "3")
            )
        )
        return this
    }
    // 订单类型：全部，发货单，退货单，结算单
    fun setOrderType2(): BaseFilterListDialog {
        // Four options under 9357, so with minCount 1, 结算单 is hidden until the title is expanded.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 4,
                BaseFilterDataBean("订单类型", "9357")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9357", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "发货单", "9357", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "退货单", "9357", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "结算单", "9357", "2")
            )
        )
        return this
    }
    // 收货状态
    fun setOrderGetType(): BaseFilterListDialog {
        // Receipt status under its own parent, 9375.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 4,
                BaseFilterDataBean("收货状态", "9375")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9375", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "待收货", "9375", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "部分收货", "9375", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "已收货", "9375", "2")
            )
        )
        return this
    }

    /**
     * Four options under 8812, with 已完成 flagged.
     */
    fun setOrderFlowStatus(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 4,
                BaseFilterDataBean("订单状态", "8812")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8812", "")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已完成", "8812", "1", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "已作废", "8812", "2")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "已关闭订单", "8812", "3")
            )
        )
        return this
    }
    // 订单类型

    fun setOrderType(): BaseFilterListDialog {
        // With minCount 1, 全部, 采购入库 and 采购退货 show, and 采购换货 is hidden until expanded.
        mDataAll.add(BaseFilterMultipleItem(1, 5, BaseFilterDataBean("订单类型", "8820")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8820", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "采购入库", "8820", "1")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "采购退货", "8820", "2")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(3, "采购换货", "8820", "3")))
        return this
    }

    //商家储值
    //添加全部
    fun setStoredValue(): BaseFilterListDialog {
        // Yes/no group under 8813, with 全部 flagged.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("是否使用储值账户支付", "8813")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8813", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "是", "8813", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "否", "8813", "0")
            )
        )
        return this
    }

    //结余/欠款
    //添加全部
    fun setBalance(): BaseFilterListDialog {
        // childIds 1 and 3 are the values carried by the 欠款 and 结余 beans handed to the callback.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("结余/欠款", "8814")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8814", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "欠款", "8814", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "结余", "8814", "3")
            )
        )
        return this
    }

    //特价
    //添加全部
    fun setSpecialPrice(): BaseFilterListDialog {
        // Special-price group under 9369; the 特价 option uses childId 1 and 非特价 uses 0.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("特价", "9369")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9369", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2, BaseFilterDataBean(
                    1,
                    "特价",
                    "9369",
                    "1"
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2, BaseFilterDataBean(
                    2,
                    "非特价",
                    "9369",
                    "0"
                )
            )
        )

        return this
    }


    /**
     * Two look-alike yes/no groups follow, under 9371 and 9372; their distinct parentIds keep
     * their selections independent.
     */
    fun isHaveSpecialPrice(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("是否有特价", "9371")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9371", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2, BaseFilterDataBean(
                    1,
                    "有",
                    "9371",
                    "1"
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2, BaseFilterDataBean(
                    2,
                    "无",
                    "9371",
                    "0"
                )
            )
        )

        return this
    }


    fun isHaveGift(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("是否有赠品", "9372")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9372", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2, BaseFilterDataBean(
                    1,
                    "有",
                    "9372",
                    "1"
                )
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2, BaseFilterDataBean(
                    2,
                    "无",
                    "9372",
                    "0"
                )
            )
        )

        return this
    }


    //商品退货
    //添加全部
    fun setAllowReturn(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("商品退货", "9370")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9370", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "允许退", "9370", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "不允许退", "9370", "0")
            )
        )
        return this
    }

    //结算
    //添加全部
    fun setSettlementStatus(parentName: String? = null): BaseFilterListDialog {
        // parentName overrides the title text; null keeps 结算状态.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean(parentName ?: "结算状态", "8815")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8815", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已结清", "8815", "2")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "未结清", "8815", "1")
            )
        )
        return this
    }


    fun setBillHx(parentName: String = ""): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("是否有核销记录", "8836")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8836", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "是", "8836", "2")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "否", "8836", "1")
            )
        )
        return this
    }

    fun setSettlementStatusBill(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("结算状态", "8815")
            )
        )

        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8815", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已结清", "8815", "2")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "未结清", "8815", "1")
            )
        )
        return this
    }

    /**
     * Shares 8815 with setSettlementStatus and setSettlementStatusBill; it differs from the latter
     * only in the order of the two specific options.
     */
    fun setSettlementStatusBill2(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("结算状态", "8815")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8815", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "未结清", "8815", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "已结清", "8815", "2")
            )
        )

        return this
    }

    /**
     * Also under 8815, with 预收款 and 未收款 as childIds 1 and 0.
     */
    fun setSettleStatus(parentName: String? = null): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean(parentName ?: "结算状态", "8815")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8815", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "预收款", "8815", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "未收款", "8815", "0")
            )
        )
        return this
    }

    //是否打印
    //添加全部
    fun setPrintStatus(): BaseFilterListDialog {
        // Print status under 9359; setPrint and setChainPrint use 8819 instead.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("是否打印", "9359")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9359", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已打印", "9359", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "未打印", "9359", "2")
            )
        )
        return this
    }


    //结算
    //添加全部
    fun setReserveSettleStatus(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("结算状态", "8815")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8815", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "预付款", "8815", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "未付款", "8815", "3")
            )
        )
        return this
    }


    //订单类型：全部，订货单，退货单
    fun setReserveOrderType(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 5,
                BaseFilterDataBean("订单类型", "9360")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9360", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "订货单", "9360", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "退货单", "9360", "1")
            )
        )
        return this
    }

    //添加全部
    fun setExpensesType(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("单据类型", "9363")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9363", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "收入单", "9363", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "支出单", "9363", "2")
            )
        )
        return this
    }

    //单据状态：全部，已启用，已作废
    fun setExpensesStatus(): BaseFilterListDialog {
        // 全部 is not flagged here; the 已启用 row, childId 4, is.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("单据状态", "9364")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9364", "")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已启用", "9364", "4", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "已作废", "9364", "5")
            )
        )
        return this
    }

    //是否有编辑记录：全部，是，否
    fun setEdit(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("是否有编辑记录", "8817")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8817", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "是", "8817", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "否", "8817", "0")
            )
        )
        return this
    }

    fun setShareStatus(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("是否分享", "9386")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9386", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已分享", "9386", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "未分享", "9386", "0")
            )
        )
        return this
    }

    //是否有客户地址：全部，是，否
    fun setCustomerAddress(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("是否有客户地址", "8835")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8835", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "是", "8835", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "否", "8835", "0")
            )
        )
        return this
    }

    /**
     * 全部 is built with a four-argument constructor that takes no index, unlike the other rows.
     */
    fun setSourceType(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 5,
                BaseFilterDataBean("订单来源", "8833")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean("全部", "8833", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "直接采购订货", "8833", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "品牌导入", "8833", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "扫码订货", "8833", "2")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "工厂订货", "8833", "4")
            )
        )
        return this
    }

    //添加全部
    fun setAudit(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("是否已核账", "8818")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8818", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "是", "8818", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "否", "8818", "0")
            )
        )
        return this
    }
    //添加全部
    fun setPrint(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("是否打印", "8819")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8819", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已打印", "8819", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "未打印", "8819", "2")
            )
        )
        return this
    }
    // 采购方式：全部，订货入库，扫码入库，直接入库，采购结算
    fun setPurchaseWay(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 5,
                BaseFilterDataBean("采购方式", "8821")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8821", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "订货入库", "8821", "1")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "扫码入库", "8821", "2")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "直接入库", "8821", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(4, "采购结算", "8821", "3")
            )
        )
        return this
    }

    //添加全部
    fun setDeliveryStatus(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 4, BaseFilterDataBean("发货状态", "8822")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8822", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "未发货", "8822", "0")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "部分发货", "8822", "1")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(3, "全部发货", "8822", "2")))
        return this
    }


    /**
     * Same parent, 8822, as setDeliveryStatus, with 已发货 as childId 2 and the options in a
     * different order.
     */
    fun setDeliveryStatus1(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 4, BaseFilterDataBean("发货状态", "8822")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8822", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "已发货", "8822", "2")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "未发货", "8822", "0")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(3, "部分发货", "8822", "1")))
        return this
    }


    //订单类型
    fun setOrderTypeList(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 4, BaseFilterDataBean("订单类型", "8824")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8824", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "销售订单", "8824", "0")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "退货订单", "8824", "1")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(3, "换货订单", "8824", "2")))
        return this
    }

    //类型
    fun setPurchaseTypeList(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 4, BaseFilterDataBean("类型", "8825")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8825", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "采购入库", "8825", "1")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "采购退货", "8825", "2")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(3, "采购换货", "8825", "3")))
        return this
    }

    /*入库状态*/
    fun setWarehousingStatus(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 4, BaseFilterDataBean("入库状态", "8823")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8823", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "未入库", "8823", "0")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "部分入库", "8823", "1")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(3, "已入库", "8823", "2")))
        return this
    }

    fun setCustomerChurn(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("活跃/流失", "8826")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8826", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "活跃客户", "8826", "0")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "流失客户", "8826", "1")))
        return this
    }

    //积分情况
    fun setPoints(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("积分情况", "8827")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8827", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "有积分", "8827", "1")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "无积分", "8827", "0")))
        return this
    }

    //客户状态
    fun setMemberStatus(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("客户状态", "8828")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8828", "")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "已启用", "8828", "1",  true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "已禁用", "8828", "0")))
        return this
    }
    //供应商状态
    fun setSupplierStatus(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("供应商状态", "8843")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8843", "")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "已启用", "8843", "1",  true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "已禁用", "8843", "0")))
        return this
    }
    /**
     * No 全部 row: the group has two options, and 已启用 is the flagged one.
     */
    fun setEnabled(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 2, BaseFilterDataBean("启用状态", "8829")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "已启用", "8829", "1", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "未启用", "8829", "0")))
        return this
    }
 //盘点状态
    fun setInventoryStatus(): BaseFilterListDialog {
        // Multi-select inventory status, in which 盘点中 and 盘点完成 carry the fifth flag.
        mDataAll.add(BaseFilterMultipleItem(1, 5, BaseFilterDataBean("盘点状态", "8831")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8831", "", false, true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "盘点中", "8831", "1", true, true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "盘点完成", "8831", "2", true, true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(3, "已取消", "8831", "0", false, true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(4, "盘点撤销", "8831", "3", false, true)))
        return this
    }

    //盘点类型
    fun setInventoryType(): BaseFilterListDialog {
        // 全部 passes true in both the fifth and sixth slots, and the four specific types are
        // multi-select too.
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("盘点类型", "8832")))
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8832", "", true, true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "部分盘点(不变)", "8832", "1", false, true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "部分盘点(清零)", "8832", "3", false, true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "全部盘点(所有)", "8832", "0", false, true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(4, "全部盘点(条件)", "8832", "2", false, true)
            )
        )
        return this
    }
       //商品上架状态
    fun setListingStatus(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("商品状态", "9351")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "9351", "")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "已上架", "9351", "1",  true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "已下架", "9351", "0")))
        return this
    }

    /**
     * 设置库存预警状态筛选
     * @param hasAlter 是否有预警
     */
    fun setStockAlterStatus(hasAlter: Boolean = false): BaseFilterListDialog {
        // hasAlter picks which row gets a true seventh argument: false marks 全部 and true marks
        // 有预警. 全部 also always carries the fifth flag.
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("库存预警状态", "8838")))
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8838", "", true, false, !hasAlter)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "有预警", "8838", "1", false, false, hasAlter)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "无预警", "8838", "0")
            )
        )
        return this
    }

    //订单来源
    fun setListingSourceStatus(): BaseFilterListDialog {
      // The factory_sync config check chooses between four options including 工厂代发, with title
      // count 4, and three options without it.
      if (MpsUtils.hasConfigCheck("factory_sync")) {
            mDataAll.add(
                BaseFilterMultipleItem(
                    1, 4,
                    BaseFilterDataBean("订单来源", "8833")
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(0, "全部", "8833", "", true)
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(1, "线下订单", "8833", "0")
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(2, "工厂代发", "8833", "4")
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(3, "微商城", "8833", "5")
                )
            )
        } else {
            mDataAll.add(
                BaseFilterMultipleItem(
                    1, 3,
                    BaseFilterDataBean("订单来源", "8833")
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(0, "全部", "8833", "", true)
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(1, "线下订单", "8833", "0")
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(2, "微商城", "8833", "5")
                )
            )
        }
        return this
    }

    /**
     * The title count follows isShowFactory, so it matches the optional fourth option.
     */
    fun setSaleReserveStatus(isShowFactory:Boolean): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, if (isShowFactory) 4 else 3,
                BaseFilterDataBean("订单来源", "8834")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8834", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "销售订货", "8834", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "微商城", "8834", "5")
            )
        )
        if (isShowFactory){
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(3, "工厂代发", "8834", "4")
                )
            )
        }
        return this
    }

    //库存类型
    fun setStockType(): BaseFilterListDialog {
        // Role-dependent type list: MUserManager.isChainHead adds four extra types, otherwise
        // isChannelTenant adds three. The head check wins when both are true.
        mDataAll.add(BaseFilterMultipleItem(1, 14, BaseFilterDataBean("类型", "9356")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "9356", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "销售商品", "9356", "1")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "修改库存", "9356", "8")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(3, "商品退货", "9356", "2")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(4, "采购入库", "9356", "6")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(5, "采购退货", "9356", "7")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(6, "调拨", "9356", "5")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(7,"编辑订单", "9356", "4")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(8, "盘点", "9356", "15")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(9, "新建商品", "9356", "10")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(10, "采购作废", "9356", "9")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(11, "调拨作废", "9356", "13")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(12, "订单作废", "9356", "3")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(13, "盘点撤销", "9356", "23")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(14, "调拨撤销", "9356", "24")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(15, "三方订单出库", "9356", "32")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(16, "三方订单入库", "9356", "33")))
        if (MUserManager.isChainHead()) {
            mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(17, "总部发货", "9356", "25")))
            mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(18, "总部收货", "9356", "20")))
            mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(19, "总部发货关闭", "9356", "31")))
            mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(20, "总部发货作废", "9356", "26")))
        } else if (MUserManager.isChannelTenant()) {
            mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(17, "渠道收货", "9356", "18")))
            mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(18, "渠道退货", "9356", "28")))
            mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(19, "渠道退货作废", "9356", "29")))
        }
        return this
    }

    //收货状态
    fun setReceiptStatus(): BaseFilterListDialog {
        // Parent 9358 is also used by setChainReceiptStatus and setChainReserveReceiptStatus.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("收货状态", "9358")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9358", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已收货", "9358", "3")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "待收货", "9358", "2")
            )
        )
        return this
    }
    //订单状态：全部，已完成，已作废
    fun setOrderStatusReceipt(): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 3,
                BaseFilterDataBean("订单状态", "8812")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "8812", "")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "已完成", "8812", "2", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "已作废", "8812", "3")
            )
        )
        return this
    }
    //盈亏展示
    //过滤无盈亏(0)
    //展示无盈亏(1)
    fun setProfitLossDisplay(profitAndLossStatus:String?=null): BaseFilterListDialog {
        // No 全部 row. A profitAndLossStatus of "0" or "1" gives a true seventh argument to the
        // matching row, and null leaves both false. The first row always carries the fifth flag.
        mDataAll.add(BaseFilterMultipleItem(1, 2, BaseFilterDataBean("盈亏展示", "9365")))
        mDataAll.add(
            BaseFilterMultipleItem(
            2, BaseFilterDataBean(
                0, "过滤无盈亏", "9365", "0", true, false, profitAndLossStatus == "0"
            )
        ))
        mDataAll.add(BaseFilterMultipleItem(
            2, BaseFilterDataBean(
                1, "展示无盈亏", "9365", "1", false, false, profitAndLossStatus == "1"
            )
        ))
        return this
    }
    // 收货状态  needPart 是否显示部分收货
    fun setChainReceiptStatus(needPart:Boolean=true): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 4,
                BaseFilterDataBean("收货状态", "9358")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9358", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "待收货", "9358", "0")
            )
        )
        // Without needPart the 部分收货 row is left out, and the remaining childIds stay 0 and 2.
        if (needPart){
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(2, "部分收货", "9358", "1")
                )
            )
        }

        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(3, "已收货", "9358", "2")
            )
        )
        return this
    }
    // 发货状态  needAlreadySend 是否显示已发货
    fun setChainReserveReceiptStatus(needAlreadySend:Boolean = true): BaseFilterListDialog {
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 4,
                BaseFilterDataBean("发货状态", "9358")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(0, "全部", "9358", "", true)
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(1, "未发货", "9358", "0")
            )
        )
        mDataAll.add(
            BaseFilterMultipleItem(
                2,
                BaseFilterDataBean(2, "部分发货", "9358", "1")
            )
        )
        // needAlreadySend controls the 已发货 row, childId 2.
        if (needAlreadySend){
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(3, "已发货", "9358", "2")
                )
            )
        }
        return this
    }
    //审核状态： 0待审核  1审核通过  2审核拒绝
    fun setChainReserveReviewStatus(): BaseFilterListDialog {
        // Review status under 9378, with childIds 0, 1 and 2 after 全部.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 4,
                BaseFilterDataBean("审核状态", "9378")
            )
        )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(0, "全部", "9378", "", true)
                )
            )

            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(1, "待审核", "9378", "0")
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(2, "审核通过", "9378", "1")
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(3, "审核拒绝", "9378", "2")
                )
            )
        return this
    }


    //结算状态
    fun setChainBalanceStatus(): BaseFilterListDialog {
        // Settlement status under 8815, with 结余 as 3, 欠款 as 1 and 已结清 as 2.
        mDataAll.add(
            BaseFilterMultipleItem(
                1, 4,
                BaseFilterDataBean("结算状态", "8815")
            )
        )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(0, "全部", "8815", "", true)
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(1, "结余", "8815", "3")
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(2, "欠款", "8815", "1")
                )
            )
            mDataAll.add(
                BaseFilterMultipleItem(
                    2,
                    BaseFilterDataBean(3, "已结清", "8815", "2")
                )
            )

        return this
    }

    //是否打印
    fun setChainPrint(): BaseFilterListDialog {
        // Print status under 8819, in which 未打印 is childId 0 rather than the 2 used by setPrint.
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("是否打印", "8819")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8819", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "已打印", "8819", "1")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "未打印", "8819", "0")))
        return this
    }
     //未拿货天数
    fun setUnCollectDays(): BaseFilterListDialog{
         // The title and one option label pass through MpsUtils' replaceCollectWithTenant before
         // use. The type-3 input row at the end, with childId -2 and empty text, is the row that
         // onKeyBoardHideListener special-cases for parent 8837.
         mDataAll.add(BaseFilterMultipleItem(1, 6, BaseFilterDataBean(
             MpsUtils.run { "未拿货天数".replaceCollectWithTenant() }, "8837")))
         mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8837", "",true)))
         mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, MpsUtils.run { "未拿货".replaceCollectWithTenant() }
             , "8837", "-1")))
         mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "30天", "8837", "30")))
         mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(3, "90天", "8837", "90")))
         mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(4, "180天", "8837", "180")))
         mDataAll.add(BaseFilterMultipleItem(3, BaseFilterDataBean(5, "",  "8837", "-2")))
         return this
    }
      //拿货金额
    fun setCollectPriceRange(): BaseFilterListDialog{
        // A range group: one type-4 row whose contentText "," stands for an empty min and max, as
        // checkContentRangeInput splits it. The extra argument is an Android InputType mask for
        // number entry with decimals.
        mDataAll.add(BaseFilterMultipleItem(1, 1, BaseFilterDataBean(
            MpsUtils.run { "拿货金额".replaceCollectWithTenant() }, "8839")))
        mDataAll.add(BaseFilterMultipleItem(4, BaseFilterDataBean(0, ",",  "8839", "1", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)))
        return this
    }
     //余额范围
    fun setBalanceRange(): BaseFilterListDialog{
        mDataAll.add(BaseFilterMultipleItem(1, 1, BaseFilterDataBean("余额", "8840")))
        // Same shape, with its own input-type value passed as a plain integer.
        mDataAll.add(BaseFilterMultipleItem(4, BaseFilterDataBean(0, ",",  "8840", "1", 12290)))
        return this
    }
     //积分范围
    fun setScoreRange(): BaseFilterListDialog{
        mDataAll.add(BaseFilterMultipleItem(1, 1, BaseFilterDataBean("积分", "8841")))
        // No input-type argument here, so the bean's own default applies.
        mDataAll.add(BaseFilterMultipleItem(4, BaseFilterDataBean(0, ",",  "8841", "1")))
        return this
    }
    //是否参加其他活动
    fun setHasJoinOtherActivity(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("是否参加其他活动", "9380")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "9380", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "是", "9380", "2")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "否", "9380", "1")))
        return this
    }
    //是否有下级客户
    fun setHasCustomer(): BaseFilterListDialog {
        mDataAll.add(BaseFilterMultipleItem(1, 3, BaseFilterDataBean("是否有下级客户", "8842")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(0, "全部", "8842", "", true)))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(1, "是", "8842", "1")))
        mDataAll.add(BaseFilterMultipleItem(2, BaseFilterDataBean(2, "否", "8842", "0")))
        return this
    }


     //清空所有被选中的条件
    fun cleanCheck() {
        // Restores the starting state: row one to its defaults, rows two and three to empty, every
        // bean through reStart, and input, range and type-5 rows to blank values. It then rebuilds
        // the grid and title column and calls the clear callback. The dialog stays open and the
        // badge is left as it was.
        startTime = startTimeDefault
        endTime = endTimeDefault
        // With an empty default start, the row text is cleared.
        if (TextUtils.isEmpty(startTime)) {
            tv_time.text = ""
        } else {
            tv_time.text = "${startTime} — $endTime"
        }
        startTimeTwo = ""
        endTimeTwo = ""
        tv_time_two.text = ""

        startTimeThree = ""
        endTimeThree = ""
        tv_time_three.text = ""
        mDataAll.forEach {
            it.dataBean.reStart()
            // -2 and empty text match the resting state used by setUnCollectDays and the
            // keyboard-hide handler.
            if (it.itemType == 3){
                it.dataBean.contentText = ""
                it.dataBean.childId = "-2"
            } else if (it.itemType == 4) {
                // "," is the empty-range value that checkContentRangeInput accepts, and unchecking
                // keeps the row out of the badge's group count.
                it.dataBean.contentText = ","
                it.dataBean.isChecked = false
            } else if (it.itemType == 5) {
                it.dataBean.contentText = ""
            }
        }
        resetAdapterData()
        resetAdapterNavigation()
        // Called last, so the callback sees data that has already been reset.
        clearCallback?.invoke()
    }

    /**
     * Receives the dialog's results and date requests. Every member has an empty default body, so
     * implementers override only the getFilter overload that matches the date rows they enabled,
     * plus the selectTime variants they use.
     */
    interface FilterDialogCallback {
        /**
         * Used when showTimeSelect made row three visible. backList comes from setMarkGetBackList
         * and holds at least one entry for every titled group.
         */
        fun getFilter(
            startTime: String?,
            endTime: String?,
            startTimeTwo: String?,
            endTimeTwo: String?,
            startTimeThree: String?,
            endTimeThree: String?,
            backList: MutableList<BaseFilterDataBean>,
        ) {
        }

        /**
         * Used when row two is visible and row three is not.
         */
        fun getFilter(
            startTime: String?,
            endTime: String?,
            startTimeTwo: String?,
            endTimeTwo: String?,
            backList: MutableList<BaseFilterDataBean>,
        ) {
        }

        //参数自定义，参数的顺序是每个筛选项传入的顺序
        fun getFilter(
            startTime: String,
            endTime: String,
            backList: MutableList<BaseFilterDataBean>,
        ) {
        }

        // 去选择时间
        fun selectTime(startTime: String?, endTime: String?) {}

        // 去选择时间
        fun selectTimeTwo(startTime: String?, endTime: String?) {}

        // 去选择时间
        fun selectTimeThree(startTime: String?, endTime: String?
        ) {}

    }

    /**
     * Holds dealData, which turns any source list into a ready group for setCustomizeList.
     */
    companion object  {
        //数据处理
        fun <T> dealData(
            title: String,
            code: String,
            resultList: MutableList<BaseFilterMultipleItem>,
            sourceList: List<T>?,
            name: (T) -> String,
            id: (T) -> String,
            extraCount: Int = 0,//多出来的布数目
            selectId: String? = null,//需要默认选中的id
            titleRightIconId: Int? = null,
            titleRightIconClickListener: BaseFilterDataBean.ClickListener? = null,
            isMoreSelect: Boolean = false // 是否是多选
        ) {
            // resultList is emptied first, so pass a separate list for each group.
            resultList.clear()
            val dataBean =
                if (titleRightIconId != null) BaseFilterDataBean(
                    title,
                    code,
                    titleRightIconId,
                    titleRightIconClickListener
                ) else
                    BaseFilterDataBean(title, code)
            // The title count is 1 for 全部 plus the source size plus extraCount, so three source
            // items with extraCount 0 give 4. A null sourceList gives a group with only 全部.
            resultList.add(
                BaseFilterMultipleItem(
                    1,
                    1 + (sourceList?.size ?: 0) + extraCount,
                    dataBean
                )
            )
            // Without selectId, 全部 gets a true fifth argument and every source row gets false.
            if (selectId.isNullOrEmpty()) {
                resultList.add(
                    BaseFilterMultipleItem(
                        2,
                        BaseFilterDataBean(0, "全部", code, "", true, isMoreSelect)
                    )
                )
                // Rows are indexed from 1, after 全部 at 0, and their labels and childIds come from
                // the name and id lambdas.
                sourceList?.forEachIndexed { index, item ->
                    resultList.add(
                        BaseFilterMultipleItem(
                            2,
                            BaseFilterDataBean(
                                index + 1,
                                name.invoke(item),
                                code,
                                id.invoke(item),
                                false,
                                isMoreSelect
                            )
                        )
                    )
                }
            } else {
//有默认选中的筛选条件
                resultList.add(
                    BaseFilterMultipleItem(
                        2,
                        BaseFilterDataBean(0, "全部", code, "", false, isMoreSelect)
                    )
                )
                // With selectId, no row gets the fifth flag, and the row whose id equals selectId
                // gets a true seventh argument. If no id matches, no row is marked.
                sourceList?.forEachIndexed { index, item ->
                    resultList.add(
                        BaseFilterMultipleItem(
                            2,
                            BaseFilterDataBean(
                                index + 1,
                                name.invoke(item),
                                code,
                                id.invoke(item),
                                false,
                                isMoreSelect,
                                id.invoke(item) == selectId
                            )
                        )
                    )
                }
            }
        }
    }
}
