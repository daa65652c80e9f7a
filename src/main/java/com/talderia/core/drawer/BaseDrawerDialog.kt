/*
 * Builds a picker dialog that slides up from the bottom, with one inflated layout shared by
 * several list styles. initDialog sets the content and wires the cancel, close and add buttons,
 * and it must run first because every findViewById here goes through that content. One
 * init*Adapter method then sizes rv_list through fixedHeight, installs a BaseQuickAdapter subclass
 * with an empty view, and routes row clicks to caller callbacks. Single-choice variants report the
 * clicked item, or null when it was already selected. The multi-choice variant keeps picks in
 * mTemporaryList and initSelectIds across calls until confirm, cancel or the not-choose row clears
 * them. Flags such as isGone, isShowNotChoose and isShowClose are read during adapter setup, so
 * their setters must run before the init call.
 */
package com.talderia.core.drawer

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R
import com.talderia.core.utils.SearchUtil

/**
 * mContext is used to inflate the layouts, convert dp sizes and build each LinearLayoutManager.
 */
class BaseDrawerDialog(val mContext: Context) : Dialog(mContext) {
    private var onDismissListener: (() -> Unit)? = null
    /**
     * Inflated once at construction with no parent; initDialog makes it the dialog content, and
     * each init method reuses the same rv_list inside it.
     */
    val mView: View = View.inflate(mContext, R.layout.dialog_base_drawer, null)
    /**
     * Set only by setVisibleClose. In initMoreAdapter it makes each row click dismiss the dialog
     * and stops tv_add from being turned into a confirm button.
     */
    var isShowClose = false
    /**
     * Read by the init methods, which show the not-choose row only when this is true and the data
     * is non-empty.
     */
    var isShowNotChoose = false
    /**
     * Set by setGoneAdd; most init methods use it to pick one of their two empty-state texts.
     */
    var isGone = false
    /**
     * Stays null until initSearch, so setSearchWord does nothing and getSearchWord returns null
     * before then.
     */
    var searchUtil: SearchUtil? = null

    // 最开始选中的列表
    var initSelectIds: ArrayList<String>? = null

    // 最大显示数量，用于控制列表高度
    var maxSize: Int = -1

    /**
     * Returns this so calls can be chained, for example
     * initDialog().initAdapter(...).showDialog().
     */
    fun initDialog(): BaseDrawerDialog {
        setContentView(mView)

        // The back key and outside touches do not close the dialog; it closes only through its
        // buttons and row clicks unless setCanCancelable changes this.
        setCancelable(false)

        // These are the default button handlers; initMoreAdapter and initRepeatAdapter later
        // replace the tv_cancel and tv_add listeners.
        initListener()

        return this
    }

    fun setOnDismissListener(onDismissListener: (() -> Unit)?) {
        this.onDismissListener = onDismissListener
    }

    /**
     * Fires whatever listener tv_add holds at the time: the default one that sends 2 to
     * dialogClickListener, or the confirm handler installed by initMoreAdapter.
     */
    fun callOnAddClick() {
        findViewById<TextView>(R.id.tv_add).callOnClick()
    }

    /**
     * Set only by initMoreAdapter and initMultiAdapter, so after another init method it can still
     * point at an adapter that is no longer on rv_list.
     */
    private var mCurrentAdapter: BaseQuickAdapter<*, *>? = null

    fun setCanCancelable(boolean: Boolean) {
        this.setCancelable(boolean)
    }

    /**
     * Only records the flag; it takes effect at the next init*Adapter call.
     */
    fun setNotChooseVisible(boolean: Boolean = true) {
        isShowNotChoose = boolean
    }

    /**
     * Single-choice list. A row click sends the position with the item, or with null when
     * itemIsSelect reports it as already selected, so tapping the current choice clears it. The
     * not-choose row sends (-1, null). Both paths dismiss the dialog.
     */
    fun <T> initAdapter(
        data: ArrayList<T>?,
        itemContent: (T) -> String,
        itemIsSelect: ((T) -> Boolean),
        itemClickListener: ((Int, T?) -> Unit)? = null
    ): BaseDrawerDialog {
        // Sizing runs before the adapter is attached, so the list appears with its final height.
        fixedHeight(data?.size)
        val mAdapter = BaseDrawerAdapter(itemContent, itemIsSelect)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        // A new empty view is built on each call; the adapter shows it while the data is null or
        // empty.
        val emptyView = View.inflate(mContext, R.layout.mps_dialog_empty, null)
        if (isGone) {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无数据"
        } else {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无选项，请手动新增"
        }
        mAdapter.setEmptyView(emptyView)
        mAdapter.setNewData(data)
        // With no items there is nothing to un-choose, so the not-choose row and its companion
        // view_choose are hidden even when isShowNotChoose is true.
        if (data.isNullOrEmpty() || !isShowNotChoose) {
            findViewById<TextView>(R.id.tv_not_choose).visibility = GONE
            findViewById<View>(R.id.view_choose).visibility = GONE
        } else {
            findViewById<TextView>(R.id.tv_not_choose).visibility = VISIBLE
            findViewById<View>(R.id.view_choose).visibility = VISIBLE
        }
        // The listener is attached even when the row is hidden, so callers that show the row later
        // still get the (-1, null) callback.
        findViewById<TextView>(R.id.tv_not_choose).setOnClickListener {
            itemClickListener?.invoke(-1, null)
            dismiss()
        }
        mAdapter.setOnItemClickListener { _, _, position ->
            if (data == null) return@setOnItemClickListener
            // data is the same list handed to setNewData, so the click position indexes it
            // directly. Example: if row 2 is already selected the callback gets (2, null);
            // otherwise it gets (2, data[2]).
            itemClickListener?.invoke(position,
                if (itemIsSelect.invoke(data[position])) null else data?.get(position))
            dismiss()
        }
        return this
    }

    /**
     * Every closing path here ends in this method, so the search text is cleared and the keyboard
     * hidden before the window goes away.
     */
    override fun dismiss() {
        setSearchWord(null)
        hideEdit()
        super.dismiss()
    }

    /**
     * Any failure while hiding the keyboard is caught and ignored, including the cast failing when
     * et_search or its context is missing.
     */
    fun hideEdit() {
        try {
            val imm = findViewById<EditText>(R.id.et_search)?.context?.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.et_search)?.windowToken, 2)
        } catch (e: Exception) {

        }
    }

    /**
     * Holds the working multi-select picks of initMoreAdapter, typed Any and cast back to T. It
     * persists across repeated initMoreAdapter calls and is emptied only by confirm, cancel, the
     * not-choose row, or a click in single mode.
     */
    val mTemporaryList = arrayListOf<Any>()
    /**
     * Receives 1 from the cancel and close buttons via cancelClickFinal, and 2 from the default
     * tv_add handler.
     */
    var dialogClickListener: ((Int) -> Unit)? = null


    /**
     * Same flow as initAdapter, but BaseDrawerTitleAdapter also shows a per-row title from
     * itemTitle.
     */
    fun <T> initAdapterTitle(
        data: ArrayList<T>?,
        itemContent: (T) -> String,
        itemIsSelect: ((T) -> Boolean),
        itemTitle: (T) -> String,
        itemClickListener: ((Int, T?) -> Unit)? = null
    ): BaseDrawerDialog {
        fixedHeight(data?.size)
        val mAdapter = BaseDrawerTitleAdapter(itemContent, itemTitle, itemIsSelect)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        val emptyView = View.inflate(mContext, R.layout.mps_dialog_empty, null)
        if (isGone) {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无数据"
        } else {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无选项，请手动新增"
        }
        mAdapter.setEmptyView(emptyView)
        mAdapter.setNewData(data)
        if (data.isNullOrEmpty() || !isShowNotChoose) {
            findViewById<TextView>(R.id.tv_not_choose).visibility = GONE
            findViewById<View>(R.id.view_choose).visibility = GONE
        } else {
            findViewById<TextView>(R.id.tv_not_choose).visibility = VISIBLE
            findViewById<View>(R.id.view_choose).visibility = VISIBLE
        }
        findViewById<TextView>(R.id.tv_not_choose).setOnClickListener {
            itemClickListener?.invoke(-1, null)

            dismiss()
        }
        mAdapter.setOnItemClickListener { _, _, position ->
            if (data == null) return@setOnItemClickListener
            itemClickListener?.invoke(position,
                if (itemIsSelect.invoke(data[position])) null else data?.get(position))
            dismiss()
        }
        return this
    }

    /**
     * 多选的弹框
     */
    fun <T> initMoreAdapter(
        data: ArrayList<T>?,
        itemContent: (T) -> String,
        itemIsSelect: ((T) -> Boolean),
        initSelectIds: ArrayList<String>,     //已选中的列表
        itemGetId: (T) -> String?,       //获取数据的id
        itemClickListener: ((T, Boolean?) -> Unit)? = null,
        nextClickListener: ((data: ArrayList<T>?) -> Unit)? = null,
        useSingle: Boolean? = false
    ): BaseDrawerDialog {

        // 设置最开始选中的列表
        if (this.initSelectIds.isNullOrEmpty()) {
            // The caller's ids are copied only when no initial ids are held yet, so a later
            // clear() does not touch the caller's list and re-init calls keep the first set.
            this.initSelectIds = ArrayList(initSelectIds)
            // For each initial id, the first item with that id is found and, if it is not yet
            // selected, reported as (item, true) so the caller marks it. Ids absent from data are
            // skipped.
            for (id in this.initSelectIds!!) {
                var select: T? = null
                data?.let {
                    for (item in it) {
                        if (itemGetId.invoke(item) == id) {
                            select = item
                            break
                        }
                    }
                }
                if (select == null || itemIsSelect.invoke(select!!) || itemClickListener == null) continue
                itemClickListener.invoke(select as T, true)
            }

        }

        // 设置已经选中的列表
        data?.forEach {
            // Every item the caller already reports as selected joins mTemporaryList, unless an
            // entry with the same id is there, so repeated calls add no duplicates.
            if (itemIsSelect.invoke(it) && !mTemporaryList.any { it1 ->
                    itemGetId.invoke(it1 as T) == itemGetId.invoke(it)
                }) {
                mTemporaryList.add(it!!)
            }
        }

        // 将点击掉的数据 处理
        for (id in mTemporaryList) {
            // Earlier picks whose matching item in the new data is not selected are sent again as
            // (item, null), the same argument a row click uses. For example, A was picked, then
            // the data was reloaded with A unselected, so A is re-sent.
            var select: T? = null
            for (item in data.orEmpty()) {
                if (itemGetId.invoke(id as T) == itemGetId.invoke(item)) {
                    select = item
                    break
                }
            }
            if (select == null || itemIsSelect.invoke(select!!) || itemClickListener == null) continue
            itemClickListener.invoke(select as T, null)
        }


        fixedHeight(data?.size)
        val mAdapter = BaseDrawerAdapter(itemContent, itemIsSelect)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        val emptyView = View.inflate(mContext, R.layout.mps_dialog_empty, null)
        if (isGone) {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无数据"
        } else {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无选项，请手动新增"
        }
        mAdapter.setEmptyView(emptyView)
        // Recorded so mNotifyAllData can redraw this list after the caller changes selection
        // state.
        this.mCurrentAdapter = mAdapter
        mAdapter.setNewData(data)
        if (data.isNullOrEmpty() || !isShowNotChoose) {
            findViewById<TextView>(R.id.tv_not_choose).visibility = GONE
            findViewById<View>(R.id.view_choose).visibility = GONE
        } else {
            findViewById<TextView>(R.id.tv_not_choose).visibility = VISIBLE
            findViewById<View>(R.id.view_choose).visibility = VISIBLE
        }
        mAdapter.setOnItemClickListener { adapter1, _, position ->
            if (data == null) return@setOnItemClickListener

            // useSingle说明是单选 需要关闭掉已经选中的数据
            if (useSingle == true) {
                // In single mode every item is first sent as (item, false), the working picks are
                // dropped, and only then is the clicked item sent. The whole list redraws because
                // any row may have changed.
                data.forEach { itemClickListener?.invoke(it, false) }
                this.mTemporaryList.clear()
                itemClickListener?.invoke(data[position], null)
                adapter1.notifyDataSetChanged()
            } else {
                // In multi mode only the clicked row can change, so only that row is redrawn.
                itemClickListener?.invoke(data[position], null)
                mAdapter.notifyItemRangeChanged(position, 1)
            }

            // The item's state is read after the callback. If it is now unselected, the entry with
            // the same id is removed, matched by id because entries may be different objects for
            // the same data. Otherwise the item is appended. Example: tapping unselected B makes
            // itemIsSelect(B) true, so B is added.
            if (!itemIsSelect.invoke(data!![position])) {
                val select = this.mTemporaryList.find {
                    itemGetId.invoke(it as T) == itemGetId.invoke(data[position])
                }
                this.mTemporaryList.remove(select)
            } else this.mTemporaryList.add(data[position]!!)

            // With the close-style header there is no confirm step, so each click closes the
            // dialog.
            if (isShowClose) dismiss()
        }
        // Without the close style, tv_add becomes the confirm button, and its new listener
        // replaces the default one, so dialogClickListener no longer receives 2.
        if (!isShowClose) {
            findViewById<TextView>(R.id.tv_add).visibility = VISIBLE
            findViewById<TextView>(R.id.tv_add).text = "确认"
            findViewById<TextView>(R.id.tv_add).setOnClickListener {
                // The callback gets mTemporaryList itself, not a copy, and the list is cleared
                // right after. A caller that keeps the list must copy it inside the callback.
                nextClickListener?.invoke(mTemporaryList as ArrayList<T>?)
                dismiss()
                this.mTemporaryList.clear()
                this.initSelectIds?.clear()
            }
        }
        // This replaces the default cancel handler so the working picks and initial ids are also
        // dropped before the usual cancel path.
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            cancelClick()
        }
        // In multi mode the not-choose row reports a null list and resets both selection stores.
        findViewById<TextView>(R.id.tv_not_choose).setOnClickListener {
            nextClickListener?.invoke(null)
            dismiss()
            this.mTemporaryList.clear()
            this.initSelectIds?.clear()
        }
        return this
    }

    /**
     * Redraws the adapter recorded by initMoreAdapter or initMultiAdapter, whichever ran last.
     */
    fun mNotifyAllData() {
        this.mCurrentAdapter?.notifyDataSetChanged()
    }

    /**
     * Clears both selection stores, then cancelClickFinal sends 1 and dismisses.
     */
    private fun cancelClick() {
        this.mTemporaryList.clear()
        initSelectIds?.clear()
        cancelClickFinal()
    }

    /**
     * Two-level list. Child clicks go through itemChildClickListener, which is handed to the
     * adapter. Parent clicks pass the adapter, position and item without dismissing, so the caller
     * can change the adapter's state in place.
     */
    fun <T, E> initLevel2Adapter(
        data: ArrayList<T>?,
        itemContent: (T) -> String,
        itemIsSelect: ((T) -> Boolean),
        itemIsShowMore: ((T) -> Boolean),
        itemIsShowMoreDown: ((T) -> Boolean),
        childData: ((T) -> List<E>),
        childContent: (E) -> String,
        childIsSelect: ((E) -> Boolean),
        itemClickListener: ((adapter: BaseDrawerLevel2Adapter<T, E>, Int, T?) -> Unit)? = null,
        itemChildClickListener: ((T?, E?) -> Unit)? = null

    ): BaseDrawerDialog {
        fixedHeight(data?.size)
        val mAdapter = BaseDrawerLevel2Adapter(itemContent,
            itemIsSelect,
            itemIsShowMore,
            itemIsShowMoreDown,
            childData,
            childContent,
            childIsSelect,
            itemChildClickListener)

        findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        val emptyView = View.inflate(mContext, R.layout.mps_dialog_empty, null)
        if (isGone) {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无数据"
        } else {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无选项，请手动新增"
        }
        mAdapter.setEmptyView(emptyView)
        mAdapter.setNewData(data)
        if (data.isNullOrEmpty() || !isShowNotChoose) {
            findViewById<TextView>(R.id.tv_not_choose).visibility = GONE
            findViewById<View>(R.id.view_choose).visibility = GONE
        } else {
            findViewById<TextView>(R.id.tv_not_choose).visibility = VISIBLE
            findViewById<View>(R.id.view_choose).visibility = VISIBLE
        }
        // The not-choose row also receives the adapter, with -1 and a null item.
        findViewById<TextView>(R.id.tv_not_choose).setOnClickListener {
            itemClickListener?.invoke(mAdapter, -1, null)

            dismiss()
        }
        // Unlike the single-choice variants, a parent click does not clear the item or close the
        // dialog.
        mAdapter.setOnItemClickListener { _, _, position ->
            if (data == null) return@setOnItemClickListener
            itemClickListener?.invoke(mAdapter,
                position,
                data?.get(position))
        }
        return this
    }

    /**
     * Rows show left and right texts. Otherwise it matches initAdapter, except that only
     * tv_not_choose is toggled and view_choose is left as the layout set it.
     */
    fun <T> initBisectAdapter(
        data: ArrayList<T>?,
        itemContentLeft: (T) -> String,
        itemContentRight: (T) -> String,
        itemIsSelect: ((T) -> Boolean),
        itemClickListener: ((Int, T?) -> Unit)? = null
    ): BaseDrawerDialog {
        fixedHeight(data?.size)
        val mAdapter = BaseDrawerBisectAdapter(itemContentLeft, itemContentRight, itemIsSelect)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        val emptyView = View.inflate(mContext, R.layout.mps_dialog_empty, null)
        if (isGone) {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无数据"
        } else {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无选项，请手动新增"
        }
        mAdapter.setEmptyView(emptyView)
        mAdapter.setNewData(data)
        if (data.isNullOrEmpty() || !isShowNotChoose) {
            findViewById<TextView>(R.id.tv_not_choose).visibility = GONE
        } else {
            findViewById<TextView>(R.id.tv_not_choose).visibility = VISIBLE
        }
        findViewById<TextView>(R.id.tv_not_choose).setOnClickListener {
            itemClickListener?.invoke(-1, null)

            dismiss()
        }
        mAdapter.setOnItemClickListener { _, _, position ->
            if (data == null) return@setOnItemClickListener
            itemClickListener?.invoke(position,
                if (itemIsSelect.invoke(data[position])) null else data?.get(position))
            dismiss()
        }
        return this
    }

    /**
     * Rows show left, center and right texts; selection and dismiss behave as in
     * initBisectAdapter.
     */
    fun <T> initTrisectionAdapter(
        data: ArrayList<T>?,
        itemContentLeft: (T) -> String,
        itemContentCenter: (T) -> String,
        itemContentRight: (T) -> String,
        itemIsSelect: ((T) -> Boolean),
        itemClickListener: ((Int, T?) -> Unit)? = null
    ): BaseDrawerDialog {
        fixedHeight(data?.size)
        val mAdapter = BaseDrawerTrisectionAdapter(itemContentLeft,
            itemContentCenter,
            itemContentRight,
            itemIsSelect)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        val emptyView = View.inflate(mContext, R.layout.mps_dialog_empty, null)
        if (isGone) {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无数据"
        } else {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无选项，请手动新增"
        }
        mAdapter.setEmptyView(emptyView)
        mAdapter.setNewData(data)
        if (data.isNullOrEmpty() || !isShowNotChoose) {
            findViewById<TextView>(R.id.tv_not_choose).visibility = GONE
        } else {
            findViewById<TextView>(R.id.tv_not_choose).visibility = VISIBLE
        }
        findViewById<TextView>(R.id.tv_not_choose).setOnClickListener {
            itemClickListener?.invoke(-1, null)

            dismiss()
        }
        mAdapter.setOnItemClickListener { _, _, position ->
            if (data == null) return@setOnItemClickListener
            itemClickListener?.invoke(position,
                if (itemIsSelect.invoke(data[position])) null else data?.get(position))
            dismiss()
        }
        return this
    }

    /**
     * Redraws whatever adapter rv_list holds now, whereas mNotifyAllData uses the recorded
     * mCurrentAdapter.
     */
    fun notifyDataSetChanged() {
        findViewById<RecyclerView>(R.id.rv_list).adapter?.notifyDataSetChanged()
    }

    /**
     * T must be a MultiItemEntity. The empty view keeps the layout's own text, ignoring isGone.
     */
    fun <T : com.chad.library.adapter.base.entity.MultiItemEntity> initMultiAdapter(
        isExpandAll: Boolean = false,
        data: ArrayList<T>?,
        itemContent: (T) -> String,
        itemIsSelect: ((T) -> Boolean),
        itemClickListener: ((Int, T?) -> Unit)? = null,
        needDismiss: Boolean = true
    ): BaseDrawerDialog {
        fixedHeight(data?.size)
        val mAdapter = BaseDrawerMultiAdapter(itemContent, itemIsSelect)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        mCurrentAdapter = mAdapter
        val emptyView = View.inflate(mContext, R.layout.mps_dialog_empty, null)
        mAdapter.setEmptyView(emptyView)
        mAdapter.setNewData(data)
        if (data.isNullOrEmpty() || !isShowNotChoose) {
            findViewById<TextView>(R.id.tv_not_choose).visibility = GONE
        } else {
            findViewById<TextView>(R.id.tv_not_choose).visibility = VISIBLE
        }
        findViewById<TextView>(R.id.tv_not_choose).setOnClickListener {
            itemClickListener?.invoke(-1, null)
            dismiss()
        }
        // Expanding runs after setNewData, so there are loaded items to expand.
        if (isExpandAll) mAdapter.expandAll()
        mAdapter.setOnItemClickListener { _, _, position ->
            if (data == null) return@setOnItemClickListener
            // The second argument depends on both flags. A selected row gives null when
            // needDismiss is true and the item itself when it is false, and an unselected row
            // always gives the item. Example: with needDismiss false, clicking selected row 4
            // sends (4, item) and redraws row 4 instead of closing.
            itemClickListener?.invoke(position,
                if (itemIsSelect.invoke(data[position])) if (!needDismiss) data[position] else null else data?.get(
                    position))
            if (needDismiss) dismiss() else {
                mAdapter.notifyItemChanged(position)
            }
        }
        return this
    }

    /**
     * The empty text comes from emptyText and ignores isGone. isDefault is passed to the adapter
     * and also changes the click result.
     */
    fun <T> initConfigAdapter(
        data: ArrayList<T>?,
        itemContent: (T) -> String,
        itemIsSelect: ((T) -> Boolean),
        itemIsConfig: ((T) -> Boolean),
        itemClickListener: ((Int, T?) -> Unit)? = null,
        emptyText: String = "暂无数据",
        isDefault: Boolean = false
    ): BaseDrawerDialog {
        fixedHeight(data?.size)
        val mAdapter =
            BaseDrawerConfigAdapter(itemContent, itemIsSelect, itemIsConfig, isDefault = isDefault)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        val emptyView = View.inflate(mContext, R.layout.mps_dialog_empty, null)
        emptyView.findViewById<TextView>(R.id.tv_desc).text = emptyText
        mAdapter.setEmptyView(emptyView)
        mAdapter.setNewData(data)
        if (data.isNullOrEmpty() || !isShowNotChoose) {
            findViewById<TextView>(R.id.tv_not_choose).visibility = GONE
            findViewById<View>(R.id.view_choose).visibility = GONE
        } else {
            findViewById<TextView>(R.id.tv_not_choose).visibility = VISIBLE
            findViewById<View>(R.id.view_choose).visibility = VISIBLE
        }
        findViewById<TextView>(R.id.tv_not_choose).setOnClickListener {
            itemClickListener?.invoke(-1, null)

            dismiss()
        }
        mAdapter.setOnItemClickListener { _, _, position ->
            if (data == null) return@setOnItemClickListener
            // The && binds before the ||, so null is sent when the item is config and isDefault is
            // false, or when it is selected. Example: a config item that is not selected gives
            // null with isDefault false and the item with isDefault true.
            itemClickListener?.invoke(position,
                if (itemIsConfig.invoke(data[position]) && !isDefault || itemIsSelect.invoke(data[position])) null else data?.get(
                    position))
            dismiss()
        }
        return this
    }

    /**
     * There is no not-choose handling. tv_cancel is shown and now only dismisses, skipping
     * dialogClickListener. Row clicks always send the item and leave the dialog open, so one
     * dialog can take many picks.
     */
    fun <T> initRepeatAdapter(
        data: ArrayList<T>?,
        itemContent: (T) -> String,
        itemIsSelect: ((T) -> Boolean),
        itemClickListener: ((Int, T?) -> Unit)? = null
    ): BaseDrawerDialog {
        fixedHeight(data?.size)
        val mAdapter = BaseDrawerAdapter(itemContent, itemIsSelect)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        val emptyView = View.inflate(mContext, R.layout.mps_dialog_empty, null)
        if (isGone) {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无数据"
        } else {
            emptyView.findViewById<TextView>(R.id.tv_desc).text = "暂无选项，请手动新增"
        }
        mAdapter.setEmptyView(emptyView)
        mAdapter.setNewData(data)
        findViewById<TextView>(R.id.tv_cancel).visibility = VISIBLE
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        mAdapter.setOnItemClickListener { _, _, position ->
            if (data == null) return@setOnItemClickListener
            itemClickListener?.invoke(position, data?.get(position))
        }
        return this
    }

    /**
     * 固定高度
     */
    private fun fixedHeight(size: Int?) {
        // 取最大的数量，只会增加不会减少
        this.maxSize = maxSize.coerceAtLeast(size ?: 0)

        // The running maximum sets the height. Up to 3 items gets a fixed 135dp, 11 or more gets a
        // fixed 495dp, and anything between wraps its content. Example: 5 items on the first call
        // wraps, and a later 2-item call still wraps because the maximum stays 5.
        val itemHeightSmall = UIUtils.dip2px(mContext, 135)
        val itemHeightMax = UIUtils.dip2px(mContext, 495)
        // The params object is changed in place; reassigning it below makes the RecyclerView lay
        // out again with the new height.
        val layoutParams = findViewById<RecyclerView>(R.id.rv_list).layoutParams
        if (maxSize <= 3) {
            layoutParams.height = itemHeightSmall
        } else if (maxSize >= 11) {
            layoutParams.height = itemHeightMax
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Null or empty input resets the maximum to that size, or 0 for null, so the next list
        // starts its own count. The method then returns without reassigning the params.
        if (maxSize <= 0 || size == null || size < 1) {
            this.maxSize = size ?: 0
            return
        }
        findViewById<RecyclerView>(R.id.rv_list).layoutParams = layoutParams
    }

    /**
     * Shows the search bar and creates a new SearchUtil on each call, replacing any earlier one.
     * Every text change reaches searchListener.
     */
    fun initSearch(
        activity: Activity?,
        hintText: String? = null,
        searchListener: ((String) -> Unit)
    ) {
        findViewById<ConstraintLayout>(R.id.ll_search).visibility = VISIBLE
        findViewById<EditText>(R.id.et_search).hint = hintText
        val util = SearchUtil()
        searchUtil = util
        util.addTextChange(activity,
            findViewById<EditText>(R.id.et_search),
            findViewById<ImageView>(R.id.action_clean),
            object : SearchUtil.SearchBack {
                override fun onSearchBack(editData: String) {
                    searchListener.invoke(editData.orEmpty())
                }
            }
        )
    }

    /**
     * Does nothing before initSearch; dismiss calls it with null to reset the field.
     */
    fun setSearchWord(searchWord: String? = null) {
        this.searchUtil?.setTextChangedListenerAndContent(searchWord)
    }

    fun getSearchWord(): String? {
        return this.searchUtil?.getEt_search()?.text?.toString()
    }

    /**
     * 设置点击回调
     */
    fun setClickListener(clickListener: ((Int) -> Unit)? = null) {
        dialogClickListener = clickListener
    }

    /**
     * 初始化监听事件
     */
    private fun initListener() {
        // Cancel and close both go through cancelClickFinal, so the caller gets 1 while the dialog
        // is still showing.
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            cancelClickFinal()
        }
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            cancelClickFinal()
        }

        // This default add handler only reports 2 and leaves the dialog open; closing is up to the
        // caller.
        findViewById<TextView>(R.id.tv_add).setOnClickListener {
            dialogClickListener?.invoke(2)
        }
    }

    /**
     * Public so callers can close the dialog the same way the cancel button does, with the
     * callback running before dismiss.
     */
    fun cancelClickFinal() {
        dialogClickListener?.invoke(1)
        dismiss()
    }

    /**
     * 设置标题
     */
    fun setTitle(text: String) {
        // Calls with a String resolve to this overload, which writes tv_title in the layout rather
        // than the window title.
        findViewById<TextView>(R.id.tv_title).text = text
    }

    /**
     * Sets the label of the not-choose row used by the init methods.
     */
    fun setAllText(text: String) {
        findViewById<TextView>(R.id.tv_not_choose).text = text
    }

    /**
     * 显示副标题
     */
    fun setSubtitle(text: String) {
        findViewById<TextView>(R.id.tv_subtitle).visibility = VISIBLE
        findViewById<TextView>(R.id.tv_subtitle).text = text
    }

    /**
     * Besides toggling tv_add, the stored flag selects the empty-state text in later init calls.
     * initMoreAdapter without the close style shows tv_add again regardless.
     */
    fun setGoneAdd(isGone: Boolean = true) {
        this.isGone = isGone
        if (isGone) {
            findViewById<TextView>(R.id.tv_add).visibility = GONE
        } else {
            findViewById<TextView>(R.id.tv_add).visibility = VISIBLE
        }
    }

    /**
     * Call before initMoreAdapter, which reads isShowClose to decide between dismissing on click
     * and showing a confirm button.
     */
    fun setVisibleClose() {
        isShowClose = true
        //设置按钮显示关闭
        findViewById<ImageView>(R.id.iv_close).visibility = VISIBLE
        findViewById<TextView>(R.id.tv_cancel).visibility = GONE
        findViewById<TextView>(R.id.tv_add).visibility = GONE
    }

    /**
     * initMoreAdapter overwrites this text with its own confirm label when it makes tv_add
     * visible.
     */
    fun setRightText(text: String) {
        findViewById<TextView>(R.id.tv_add).text = text
    }

    /**
     * 展示弹窗，弹窗样式初始化
     */
    fun showDialog() {
        // While the dialog is showing, a repeated call returns early, so the window setup below
        // runs once per showing.
        if (this.isShowing) {
            return
        }

        this.show()
        //控制弹窗样式，覆盖主题样式，改为底部弹出并且宽度充满屏幕
        val mWindow = this.window
        window?.setWindowAnimations(R.style.Animation_Bottom_Dialog)
        // Removing the window background leaves only the layout's own background visible at the
        // edges.
        mWindow?.setBackgroundDrawable(null)
        val lp = mWindow?.attributes
        // Gravity, animation and the full width below together make the dialog slide up as a
        // bottom sheet.
        lp?.gravity = Gravity.BOTTOM
        val d = mWindow?.windowManager?.defaultDisplay
        // The width comes from the default display in pixels, so the dialog spans the whole
        // screen.
        lp?.width = d?.width!!
        mWindow?.attributes = lp
    }
}
