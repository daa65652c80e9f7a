/*
 * Manages a store's income and expense categories: a tab picks the kind, the list for that kind is
 * loaded from the server into a draggable list, and dialogs add, rename or delete entries. Every
 * server call follows one pattern: show the loading dialog, subscribe through rxManager with
 * AutoDispose on scopeProvider, hide the dialog on either outcome, and toast the error message on
 * failure. On success, each call reloads the list through requestData. The field type decides
 * which kind every request and dialog refers to. copyData holds a snapshot of the list that the
 * drag callbacks read to find the sort values sent to the server.
 */
package com.talderia.simple_order.setting.expenses

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.google.android.material.tabs.TabLayout
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.MyItemDecoration
import com.talderia.core.data.StorePaymentTypeBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSEditDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

//收支类型配置
class ExpensesSetActivity : BaseActivity() {
    //当前页签  收入 1  支出 2
    var type = 1
    /**
     * Created with listStorePaymentTypeBean, which is still null when initAdapter runs, so the
     * list stays empty until the first response.
     */
    var mAdapter: ExpensesAdapter? = null
    /**
     * Holds the last list returned by getStorePaymentType for the current type.
     */
    var listStorePaymentTypeBean: List<StorePaymentTypeBean>? = null

    /**
     * A separate list from the adapter's data, so it keeps the order from drag start even if the
     * adapter's list is reordered during the drag.
     */
    private val copyData = ArrayList<StorePaymentTypeBean>()

    override fun getLayoutId() = R.layout.activity_expenses_set
    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "收支类型配置"
    }

    override fun initView() {
        super.initView()
        initAdapter()
        tabLayout()
        // Pull-to-refresh reloads the list for whichever type is current.
        findViewById<SwipeRefreshLayout>(R.id.srl_list).setOnRefreshListener { requestData() }
        findViewById<Button>(R.id.btn_add).setOnClickListener {
            val title = if (type == 1) "新增收入配置" else "新增支出配置"
            val hintStr = if (type == 1) "请输入收入配置名称" else "请输入支出配置名称"
            PSEditDialog(mContext).setTitle(title).setHint(hintStr)
                .setEditMaxLength(10).setBtnOkListener_2(object : PSEditDialog.BtnListener {
                    override fun onBtnOkClick(data: String, useInt: Boolean) {
                        // The new entry takes the current type, and requestAdd rejects an empty
                        // name before any request is sent.
                        requestAdd(StorePaymentTypeBean(name = data, type = type))
                    }

                }).show()
        }
        // Loads the list for type 1, the value type starts with.
        requestData()
    }

    private fun initAdapter() {
        mAdapter = ExpensesAdapter(listStorePaymentTypeBean)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(
            MyItemDecoration().setColor(R.color.color_1a000000).setDividerHeight(1f).setMargin(10f)
        )
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        mAdapter?.setEmptyView(
            R.layout.mps_page_empty,
            findViewById(R.id.rv_list)
        )

        mAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val adapterItem = adapter.data[position] as StorePaymentTypeBean
            when (view.id) {
                R.id.iv_edit -> {
                    PSEditDialog(mContext).setTitle("编辑${getName()}配置")
                        .setEditMaxLength(10).setEditTextValue(adapterItem.name).setBtnOkListener_2(object :
                            PSEditDialog.BtnListener {
                            override fun onBtnOkClick(data: String, useInt: Boolean) {
                                // Sends a new bean with the existing id, the edited name and the
                                // current type, so the server can find the entry to rename.
                                requestEdit(StorePaymentTypeBean(adapterItem.id, data, type = type))
                            }
                        }).show()
                }
                R.id.iv_delete -> {
                    PSMsgDialog(mContext)
                        .setTitle_2("删除确认")
                        .setMsg("请确认是否继续删除？")
                        .setBtnOkListener_2(object : BtnMsgOkListener {
                            override fun onBtnCancelClick() {

                            }

                            override fun onBtnOkClick() {
                                // An entry with a null id cannot be deleted, and confirming does
                                // nothing.
                                adapterItem.id?.let { requestDelete(it) }
                            }

                        })
                        .setCancelable(false)
                        .show()
                }
            }
        }

        // Wraps the adapter so that ItemTouchHelper gestures are passed to its drag handling.
        val mItemDragAndSwipeCallback = ItemDragAndSwipeCallback(mAdapter)//初始化
        val itemTouchHelper = ItemTouchHelper(mItemDragAndSwipeCallback)//用于Recyclerview的拖拽
        //开启拖拽
        itemTouchHelper.attachToRecyclerView(findViewById(R.id.rv_list))
        // Drag only works once the helper is both attached to the RecyclerView and given to the
        // adapter.
        mAdapter?.enableDragItem(itemTouchHelper)
        mAdapter?.setOnItemDragListener(object : OnItemDragListener {

            // These fields live in the listener object, so values set at drag start are still
            // there at drag end.
            var beforeSort: Int? = null
            var afterSort: Int? = null
            var sortId: String? = ""
            override fun onItemDragMoving(
                source: RecyclerView.ViewHolder,
                from: Int,
                target: RecyclerView.ViewHolder,
                to: Int
            ) {

            }

            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                // Takes the snapshot before anything moves, so copyData reflects the order from
                // before the drag.
                resetCopyData(mAdapter?.data)
                // If pos is out of range, beforeSort and sortId keep the values from the previous
                // drag.
                if (pos >= 0 && pos < copyData.size) {
                    beforeSort = copyData[pos].sort
                    sortId = copyData[pos].id
                }
            }

            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                if (pos >= 0 && pos < copyData.size) {
                    // Reads the snapshot, not the live data. With sorts 1, 2 and 3 at positions 0
                    // to 2, dragging the first item to position 2 gives beforeSort "1" and
                    // afterSort "3", sent with the dragged item's id.
                    afterSort = copyData[pos].sort
                    // toString turns a null sort into the text "null". Two nulls therefore compare
                    // equal in sortSeason, and no request is sent.
                    sortSeason(sortId, beforeSort.toString(), afterSort.toString())
                }
            }
        })
    }

    private fun resetCopyData(data: List<StorePaymentTypeBean>?) {
        if (!data.isNullOrEmpty()) {
            copyData.clear()
            copyData.addAll(data.toList())
        }
    }

    private fun tabLayout() {
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                UIUtils.updateTabView(tab, true)
                // Any tab whose text is not 收入 maps to type 2, and the list is reloaded for the
                // new type.
                type = if (tab.text == "收入") 1 else 2
                requestData()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                UIUtils.updateTabView(tab, false)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        // The listener is registered before the tabs are added, so the automatic selection of the
        // first tab runs onTabSelected, which highlights it and sets type 1.
        findViewById<TabLayout>(R.id.tab_layout).addTab(
            findViewById<TabLayout>(R.id.tab_layout).newTab()
                .setText("收入")
        )
        findViewById<TabLayout>(R.id.tab_layout).addTab(
            findViewById<TabLayout>(R.id.tab_layout).newTab()
                .setText("支出")
        )
    }

    /**
     * Gives the label for the current type, used in dialog titles and in the empty-name toast.
     */
    fun getName(): String {
        return if (type == 1) "收入" else "支出"
    }

    private fun sortSeason(
        id: String?,
        beforeSort: String,
        afterSort: String
    ) {
        // Dropping an item where it started leaves the sort unchanged, so no request is sent.
        if (beforeSort == afterSort) return
        val form = HashMap<String, String?>()
        form["afterSort"] = afterSort
        form["beforeSort"] = beforeSort
        form["id"] = id
        // The form sends the dragged item's id and its old and new sort values. The server applies
        // the reorder.
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.sortStorePaymentType(form as HashMap<String, Any>)
                .compose(RxSchedulers.compose()).`as`(
                    AutoDispose.autoDisposable(
                        scopeProvider
                    )
                ).subscribe({ data ->
                    hideLoadingDialog()
                    ToastUtils.showToast("设置成功")
                    // Reloads so that the list and copyData show the order the server now stores.
                    requestData()
                }) { e ->
                    hideLoadingDialog()
                    ToastUtils.showToast(e.message)
                })
    }


    /**
     * 新增 收支类型配置
     */
    fun requestAdd(
        form: StorePaymentTypeBean
    ) {
        // A null or empty name stops here with a toast, and no loading dialog is shown.
        if (form.name.isNullOrEmpty()) {
            ToastUtils.showToast(getName() + "配置名称不能为空")
            return
        }

        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.addStorePaymentType(form)
                .compose(RxSchedulers.compose()).`as`(
                    AutoDispose.autoDisposable(
                        scopeProvider
                    )
                ).subscribe({ data ->
                    hideLoadingDialog()
                    // After a successful add, the list is reloaded so the new entry appears.
                    ToastUtils.showToast("新增成功")
                    requestData()
                }) { e ->
                    hideLoadingDialog()
                    ToastUtils.showToast(e.message)
                })
    }


    /**
     * 请求 收入/支出类型 列表
     */
    private fun requestData() {
        // Every reload ends by stopping the refresh spinner and hiding the loading dialog, whether
        // it succeeds or fails.
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getStorePaymentType(type)
                .compose(RxSchedulers.compose()).`as`(
                    AutoDispose.autoDisposable(
                        scopeProvider
                    )
                ).subscribe({ data ->
                    findViewById<SwipeRefreshLayout>(R.id.srl_list).isRefreshing = false
                    hideLoadingDialog()
                    // Stores the response, refreshes the drag snapshot, and then hands the same
                    // list to the adapter, so copyData and the screen start in the same order.
                    listStorePaymentTypeBean = data
                    resetCopyData(listStorePaymentTypeBean)
                    mAdapter?.setNewData(listStorePaymentTypeBean)
                }) { e ->
                    findViewById<SwipeRefreshLayout>(R.id.srl_list).isRefreshing = false
                    hideLoadingDialog()
                    ToastUtils.showToast(e.message)
                })
    }


    /**
     * 编辑 收支类型配置
     */
    fun requestEdit(
        form: StorePaymentTypeBean
    ) {

        // Same empty-name check as requestAdd, so clearing the name in the edit dialog sends
        // nothing.
        if (form.name.isNullOrEmpty()) {
            ToastUtils.showToast(getName() + "配置名称不能为空")
            return
        }

        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.editStorePaymentType(form)
                .compose(RxSchedulers.compose()).`as`(
                    AutoDispose.autoDisposable(
                        scopeProvider
                    )
                ).subscribe({ data ->
                    hideLoadingDialog()
                    // On success the list is reloaded to show the new name.
                    ToastUtils.showToast("编辑成功")
                    requestData()
                }) { e ->
                    hideLoadingDialog()
                    ToastUtils.showToast(e.message)
                })
    }

    /**
     * 删除 收支类型配置
     */
    fun requestDelete(
        id: String
    ) {
        // Runs only after the confirmation dialog's OK and only with a non-null id. On success the
        // list is reloaded without the deleted entry.
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.deleteStorePaymentType(id)
                .compose(RxSchedulers.compose()).`as`(
                    AutoDispose.autoDisposable(
                        scopeProvider
                    )
                ).subscribe({ data ->
                    hideLoadingDialog()
                    ToastUtils.showToast("删除成功")
                    requestData()
                }) { e ->
                    hideLoadingDialog()
                    ToastUtils.showToast(e.message)
                })
    }

}
