/*
 * Shows the current tenant's unit groups, fetched in one large page, and lets the user reorder
 * them by dragging or delete them. A drop at a new position sends the moved item's id with its new
 * neighbours' ids. A confirmed delete sends the item's id. Each successful change triggers a full
 * reload, so the screen shows the order the server stored.
 */
package com.talderia.simple_order.configure

import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MyItemDecoration
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.HistoryUnitData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.EventBus

class SimpleUnitConfigureActivity : BaseActivity() {
    var mAdapter: ConfigureAdapter? = null
    /**
     * Replaced by each successful load and passed to the adapter through setNewData.
     */
    var historyUnitList: MutableList<HistoryUnitData>? = null
    /**
     * Snapshot of the last non-empty list loaded; an empty or null result leaves the previous
     * contents in place.
     */
    private val copyData = arrayListOf<HistoryUnitData>()
    override fun getLayoutId(): Int = R.layout.activity_simple_unit_configure
    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).setText("单位配置")
    }

    /**
     * The adapter must exist before requestData, because the load callback hands its result to
     * mAdapter. Pull-to-refresh repeats the same full load.
     */
    override fun initView() {
        super.initView()
        initAdapter()
        requestData()
        findViewById<SwipeRefreshLayout>(R.id.srl_list).setOnRefreshListener {
            requestData()
        }
    }


    private fun initAdapter() {
        // No load has finished yet here, so the adapter starts without rows and gets data later
        // through setNewData.
        mAdapter = ConfigureAdapter(historyUnitList)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(
            MyItemDecoration()
                .setColor(R.color.color_1a000000).setDividerHeight(1f).setMargin(10f)
        )
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        mAdapter?.setEmptyView(
            R.layout.mps_page_empty,
            findViewById<RecyclerView>(R.id.rv_list)
        )
        // Fires for child views registered in ConfigureAdapter.convert, where only the delete icon
        // is registered.
        mAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val data = adapter.data[position] as HistoryUnitData
            if (view.id == R.id.iv_delete) {
                // The dialog is not cancelable, so the user must pick a button. Cancel does
                // nothing, and an item without an id is never sent for deletion.
                PSMsgDialog(mContext).setTitle_2("删除确认")
                    .setMsg("请确认是否继续删除？").setBtnOkListener_2(object : BtnMsgOkListener {
                        override fun onBtnCancelClick() {
                        }

                        override fun onBtnOkClick() {
                            data.id?.let { requestDelete(it) }
                        }
                    }).setCancelable(false).show()
            }
        }

        // Dragging needs the touch helper attached to the RecyclerView and drag enabled on the
        // adapter with that same helper.
        val callback = ItemDragAndSwipeCallback(mAdapter)
        val mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.rv_list))
        mAdapter?.apply {
            enableDragItem(mItemTouchHelper)
            setOnItemDragListener(object : OnItemDragListener {
                override fun onItemDragMoving(
                    source: RecyclerView.ViewHolder,
                    from: Int,
                    target: RecyclerView.ViewHolder,
                    to: Int
                ) {
                }

                override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                    // Records where the drag began so onItemDragEnd can skip a drop on the same
                    // position; an out-of-range position keeps the earlier value.
                    if (mAdapter?.data.isNullOrEmpty() || pos < 0 || pos >= mAdapter!!.data.size) return
                    dragStartPosition = pos
                }

                override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                    // The adapter data already holds the moved item at pos, so neighbours are read
                    // from the new order. Example: with rows A,B,C,D, dragging D from 3 to 1 gives
                    // A,D,B,C, so id=D, prevId=A and nextId=B. A drop at the first row sends
                    // prevId null, and one at the last row sends nextId null.
                    if (mAdapter?.data.isNullOrEmpty() || pos < 0 || pos >= mAdapter!!.data.size || pos == dragStartPosition) return
                    //要移动的元素
                    val id = mAdapter!!.data[pos].id
                    //前一个元素
                    val prevId = if (pos == 0) null else mAdapter!!.data[pos - 1].id
                    //下一个元素
                    val nextId = if (pos == mAdapter!!.data.size - 1) null else {
                        mAdapter!!.data[pos + 1].id
                    }
                    sortSeason(id ?: "", prevId, nextId)
                }
            })
        }
    }

    private var dragStartPosition = 0

    /**
     * Asks for page 1 with size 9999 to get the whole list in one call. Success and failure both
     * stop the refresh spinner and hide the loading dialog.
     */
    private fun requestData() {
        showLoadingDialog()

        val map = hashMapOf<String, Any?>()
        map["pageNo"] = 1
        map["pageSize"] = 9999
        map["tenantId"] = MUserManager.getTenantId()


        rxManager.subscribe(
            MyRetrofit.create.getHistoryUnitData(map as HashMap<String, Any>).compose(RxSchedulers.compose()).`as`
                (AutoDispose.autoDisposable(
                    scopeProvider
                )).subscribe({
                findViewById<SwipeRefreshLayout>(R.id.srl_list).isRefreshing = false
                hideLoadingDialog()
                // The fetched list replaces the adapter data, discarding any local drag order.
                historyUnitList = it.list
                resetCopyData(it.list)
                mAdapter?.setNewData(historyUnitList)
            }, {
                findViewById<SwipeRefreshLayout>(R.id.srl_list).isRefreshing = false
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun resetCopyData(list: MutableList<HistoryUnitData>?) {
        if (!list.isNullOrEmpty()) {
            copyData.clear()
            copyData.addAll(list)
        }

    }


    /**
     * Success reloads the list to show the stored order. On failure only the message is shown, and
     * the dragged order stays until the next load.
     */
    private fun sortSeason(curId: String, preId: String?, nextId: String?) {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.dragUnitSort(
                hashMapOf(
                    "id" to curId,
                    "preId" to preId,
                    "nextId" to nextId
                ) as HashMap<String, Any>
            ).compose(RxSchedulers.compose()).`as`
                (AutoDispose.autoDisposable(
                    scopeProvider
                )).subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("设置成功")
                requestData()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun requestDelete(unitId: String) {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.deleteUnit(unitId)
                .compose(RxSchedulers.compose()).`as`
                (AutoDispose.autoDisposable(
                    scopeProvider
                )).subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("删除成功")
                requestData()
                // Notifies any EventBus subscribers once the delete has succeeded.
                EventBus.getDefault().post(DelayRefreshEvent(false))
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }
}
