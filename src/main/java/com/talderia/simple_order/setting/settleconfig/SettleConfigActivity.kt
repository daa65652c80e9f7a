/*
 * Loads one settlement configuration and lets the user edit it as two lists: the top list holds
 * the ways that will be submitted, and the bottom list holds the others. On open it fetches the
 * config list, takes the first record's id, then loads that record's detail into both adapters and
 * collects its store ids. Tapping a row's name moves it to the other list, and the top list can be
 * reordered by dragging through an ItemTouchHelper. New ways created through the dialog go first
 * in the top list. On confirm the top list's ids, in order, are sent with the store ids and the
 * optional default, and the activity finishes with RESULT_OK.
 */
package com.talderia.simple_order.setting.settleconfig

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.http.exception.DealException
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.ShopBean
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SettleTypeBean
import com.talderia.simple_order.view.AddManagerDialog
import com.uber.autodispose.AutoDispose
import java.util.Collections

class SettleConfigActivity:BaseActivity() {
    private var topAdapter: ModifySettleTopAdapter? = null
    private var bottomAdapter: ModifySettleBottomAdapter? = null
    /**
     * Filled by dealShops from the detail's stores and sent as storeIds; stays null if the detail
     * has no store list.
     */
    private var shopIds: ArrayList<String>? = null
    /**
     * Set from the first config record; every later detail load and the submit use it as the
     * record id.
     */
    private var settleConfigId = ""
    var settleWayIds = arrayListOf<String>()
    /**
     * Public; within this class it is only compared in checkInfo or cleared when its way leaves
     * the top list.
     */
    var defaultSettleWayId: String? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_settle_config
    }

    override fun initView() {
        super.initView()
        if (intent != null){
            findViewById<TextView>(R.id.tv_title).text = "结算方式配置"
            findViewById<Button>(R.id.btn_confirm).text = "确认"
            // Loads the record only when there is an intent; listeners and adapters are set up
            // either way.
            requsetData()
        }
        initListerner()
        initAdapter()
    }

    private fun requsetData() {
        showLoadingDialog()
        val map = hashMapOf<String, Int>()
        map["pageNo"] = 1
        map["pageSize"] = 9999
        rxManager.subscribe(
            MyRetrofit.create.getSettleConfigData(map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ data ->
                    hideLoadingDialog()
                    // Only the first record of the first page is used; with none, the id falls
                    // back to an empty string.
                    val bean = data.list?.firstOrNull()
                    settleConfigId = bean?.id?:""
                    // Chained here because the detail call needs the settleConfigId set from this
                    // response.
                    requestModifyDetailData()
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    private fun requestModifyDetailData() {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getSettleModifyDetail(settleConfigId)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ bean ->
                    hideLoadingDialog()
                    // Replaces both lists wholesale, so any unsaved moves or reordering are
                    // discarded; checkInfo relies on this when it reloads after a specific error.
                    topAdapter?.setNewData(bean.settleWays)
                    bottomAdapter?.setNewData(bean.selections)

                    dealShops(bean.stores)
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }


    private fun initAdapter() {
        findViewById<RecyclerView>(R.id.rcl_top).layoutManager = LinearLayoutManager(mContext)
        topAdapter = ModifySettleTopAdapter()
        findViewById<RecyclerView>(R.id.rcl_top).adapter = topAdapter
        // Drag support is attached to the top list only, so the bottom list cannot be reordered.
        helper.attachToRecyclerView(findViewById(R.id.rcl_top))
        topAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val bean = adapter.data[position] as SettleTypeBean
            if (view.id == R.id.tv_name){
                // Keeps at least one entry in the top list, so moving the last one away is refused
                // with a toast.
                if(adapter.data.size==1){
                    ToastUtils.showToast("至少有一个启用中的结算方式")
                    return@setOnItemChildClickListener
                }
                adapter.remove(position)
                // Moved rows are appended to the end of the other list; their earlier position is
                // not kept.
                bottomAdapter?.addData(bean)
                // A default that has left the top list is cleared here, so checkInfo does not
                // reject the submit for it.
                if (bean.id == defaultSettleWayId){
                    defaultSettleWayId = null
                }
            }
        }

        findViewById<RecyclerView>(R.id.rcl_bottom).layoutManager = LinearLayoutManager(mContext)
        bottomAdapter = ModifySettleBottomAdapter()
        findViewById<RecyclerView>(R.id.rcl_bottom).adapter = bottomAdapter
        bottomAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val bean = adapter.data[position] as SettleTypeBean
            if (view.id == R.id.tv_name){
                adapter.remove(position)
                topAdapter?.addData(bean)
            }
        }
    }

    fun getHelper(): ItemTouchHelper {
        return helper
    }

    private val helper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Drags are allowed in all four directions and the swipe flags are zero, so onSwiped
            // is never triggered.
            return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val fromPosition = viewHolder.adapterPosition //得到拖动View的位置
            val toPosition = target.adapterPosition //得到目标View的位置
            val data = topAdapter?.data!!
            // Ignores targets beyond the top adapter's data. Swapping step by step shifts the rows
            // in between: moving from 1 to 3 swaps (1,2) then (2,3), so the dragged row lands at 3
            // and the two rows it passed each move up by one.
            if (toPosition < data.size) {
                if (fromPosition < toPosition) {

                    for (i in fromPosition until toPosition) {
                        Collections.swap(data, i, i + 1)
                    }
                } else {
                    for (i in fromPosition downTo toPosition + 1) {
                        Collections.swap(data, i, i - 1)
                    }
                }
                // Reports the single move so the adapter animates it instead of rebinding the
                // whole list.
                topAdapter?.notifyItemMoved(fromPosition, toPosition)
            }
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    })

    private fun initListerner() {
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            checkInfo()
        }
        findViewById<TextView>(R.id.tv_add).setOnClickListener {
            val dialog = AddManagerDialog(mContext)
            // The entered name is sent to the server; nothing is added locally until the response
            // arrives.
            dialog.showDialog(6,"自定义新增") {
                requestAddType(it)
            }

        }
    }

    internal fun requestAddType(name: String) {
        showLoadingDialog()
        val map = hashMapOf<String, String>()
        map["name"] = name

        rxManager.subscribe(
            MyRetrofit.create.addSettleType(map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ bean ->
                    hideLoadingDialog()
                    // The created way is inserted at index 0 of the top list, so it is submitted
                    // and comes first in order.
                    topAdapter?.addData(0, bean)
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    private fun checkInfo() {
        val topData = topAdapter?.data
        if (topData.isNullOrEmpty()){
            ToastUtils.showToast("请至少选择一个结算方式")
            return
        }
        // A set default must still be in the top list; otherwise the submit stops with a toast.
        if (!defaultSettleWayId.isNullOrEmpty()){
            if (topData?.none{it.id == defaultSettleWayId} == true){
                ToastUtils.showToast("默认结算方式未启用")
                return
            }
        }
        val map = hashMapOf<String, Any?>()
        // The order of ids follows the top list, so it reflects any dragging.
        map["settleWayIds"] = topAdapter?.data?.map { it.id }
        map["storeIds"] = shopIds
        if (!defaultSettleWayId.isNullOrEmpty()){
            map["defaultSettleWayId"] = defaultSettleWayId
        }
        showLoadingDialog()
        map["id"] = settleConfigId
        rxManager.subscribe(
            MyRetrofit.create.modifySettleConfig(map as HashMap<String, Any>)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast("配置成功")
                    setResult(Activity.RESULT_OK)
                    finish()
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                    // For a DealException with this code the detail is reloaded, which resets both
                    // lists to the server's state; other failures only show the message.
                    if (it is DealException){
                        if (it.code=="790061"){
                            requestModifyDetailData()
                        }
                    }
                })
        )
    }

    /**
     * Rebuilds shopIds from the stores in order; a null list leaves the previous value, and each
     * store id must be non-null because of the !! below.
     */
    private fun dealShops(stores: ArrayList<ShopBean>?) {
        if (stores != null){
            shopIds = arrayListOf()
            for (index in stores.indices){
                shopIds?.add(stores[index].id!!)
                if (index == stores.size - 1) {
                    stores[index].storeName
                } else {
                    stores[index].storeName
                }
            }
        }

    }
}
