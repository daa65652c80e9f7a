/*
 * Loads a paged list of orders for one customer (personType 1) or one supplier (personType 2),
 * filtered by a date range and an order-number search, and lets the user check rows while the
 * confirm button shows the signed total of the checked balances. Orders already held in
 * orderDetail's selected list are checked again on every response, and those the server did not
 * return are pinned on top of the first page. Confirm either opens CustomerHxActivity and finishes
 * when it comes back OK (comeFromVc 1), or returns the checked rows as HX_ORDERS. An EventBus
 * event keeps the checks in step with selection changes for the same customer or supplier.
 * initView relies on the fields that initData reads from the intent.
 */
package com.talderia.simple_order.sales

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.HxOrderBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.filter.MultiPickerView
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SearchUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.HxOrderSelectionChangeEvent
import com.talderia.simple_order.order.SimplePurchaseOrderListActivity
import com.uber.autodispose.AutoDispose

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * 销售单 & 采购单  核销
 */
@Route(path = "/order/HxOrderActivity")
class HxOrderActivity : BaseActivity() {

    /**
     * Mirrors the select-all checkbox; updateConfirmButton recomputes it as true only when the
     * list is non-empty and every row is checked.
     */
    var choseAll: Boolean = false

    var mAdapter: OrderHxListAdapter? = null

    /**
     * Chooses the endpoint, the id field sent (customerId or supplierId) and which list of
     * orderDetail holds the pre-selected orders.
     */
    private var personType = 1  //1为客户  2为供应商

    var pick: MultiPickerView? = null
    /**
     * Sent with every request as they stand, including null when the intent carried no range.
     */
    var startTime: String? = ""
    var endTime: String? = ""
    /**
     * One-based page counter; it is raised before a load-more request and lowered again if that
     * request fails.
     */
    var pageNo = 1

    //选中的订单
    val orderIds = arrayListOf<String>()

    /**
     * Its customer or supplier id is preferred over targetId, and its lists hold the orders
     * selected before this screen opened.
     */
    private var orderDetail: SimpleOrderBean? = null
    private var targetId: String? = null
    private var name: String? = null
    private var phone: String? = null
    private var balanceTotal: String? = null


    companion object {
        private const val REQUEST_CUSTOMER_HX = 102
    }

    /**
     * A value of 1 makes confirm open CustomerHxActivity; any other value makes confirm return the
     * checked rows to the caller.
     */
    private var comeFromVc: Int = 0

    override fun getLayoutId(): Int = R.layout.activity_hx_order

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "核销"
        findViewById<EditText>(R.id.et_search).hint = "请输入订单号"

    }

    override fun initData() {
        super.initData()

        orderDetail = intent?.getParcelableExtra("orderDetail")

        personType = intent?.getIntExtra("personType", 1) ?: 1
        comeFromVc = intent?.getIntExtra("comeFromVc", 0) ?: 0
        fromH5 = intent?.getBooleanExtra("fromH5", false) ?: false
        targetId = intent?.getStringExtra("id")
        name = intent?.getStringExtra("name")
        phone = intent?.getStringExtra("phone")
        balanceTotal = intent?.getStringExtra("balanceTotal")
        startTime = intent?.getStringExtra("startTime")
        endTime = intent?.getStringExtra("endTime")
        // Rows whose hxMatchKey is null are dropped by mapNotNull.
        orderIds.addAll(getHxDataList()?.mapNotNull { it.hxMatchKey() }.orEmpty())
    }

    override fun initView() {
        super.initView()
        // Shows the range taken from the intent before the first load, so the labels match the
        // filter that is sent.
        applyTimeRangeToUi(startTime, endTime)
        initListener()
        initRecycler()
        getOrderList()
        SearchUtil().addTextChange(this, findViewById<EditText>(R.id.et_search), findViewById<ImageView>(R.id.action_clean),
            object : SearchUtil.SearchBack {
                override fun onSearchBack(editData: String) {
                    // Sent as orderNo for sales and as searchParam for purchases; the default
                    // isFirst reloads from page 1.
                    mOrderNo = editData
                    getOrderList()
                }
            })
    }

    private var mOrderNo = ""

    private fun initListener() {

        findViewById<LinearLayout>(R.id.ll_time_select).setOnClickListener {
            initDatePicker(startTime, endTime)
        }
        findViewById<Button>(R.id.btn_ok).setOnClickListener {
            if (comeFromVc == 1) {
                val intent = Intent(mContext, CustomerHxActivity::class.java)
                intent.putExtra("id", targetId)
                intent.putExtra("type", "Add")
                intent.putExtra("personType", personType)
                intent.putExtra("comeFromVc", comeFromVc)
                intent.putExtra("name", name)
                intent.putExtra("phone", phone)
                intent.putExtra("balanceTotal", balanceTotal)
                intent.putExtra("fromH5", fromH5)
                intent.putExtra("choseList", checkedOrders())
                startActivityForResult(intent, REQUEST_CUSTOMER_HX)
            } else {
                // With an empty list the tap does nothing; with rows present the result is
                // returned even when no row is checked.
                if (mAdapter?.data?.isNotEmpty() == true) {
                    val checkedOrders = checkedOrders()
                    val intent = Intent()
                    intent.putExtra("HX_ORDERS", checkedOrders)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
        // The isPressed guard skips programmatic changes, such as updateConfirmButton syncing the
        // box, so that syncing never checks or unchecks every row.
        findViewById<CheckBox>(R.id.cb_select).setOnCheckedChangeListener { button, isChecked ->
            if (!button.isPressed) return@setOnCheckedChangeListener
            choseAll = isChecked
            mAdapter?.data?.forEach { bean ->
                bean.isChecked = isChecked
            }
            mAdapter?.notifyDataSetChanged()
            updateConfirmButton()
        }
    }

    /**
     * Keeps adapter order; a null isChecked counts as unchecked.
     */
    private fun checkedOrders(): ArrayList<HxOrderBean> {
        val list = arrayListOf<HxOrderBean>()
        val checkedOrders = mAdapter?.data
        if (checkedOrders != null && checkedOrders.size > 0) {
            checkedOrders.forEach {
                if (it.isChecked == true) {
                    list.add(it)
                }
            }
        }
        return list
    }

    private fun applyTimeRangeToUi(start: String?, end: String?) {
        // Both bounds are required; if either is missing the labels keep their placeholder look.
        if (!start.isNullOrEmpty() && !end.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_start_time).text = start
            findViewById<TextView>(R.id.tv_end_time).text = end
            val primary = UIUtils.getColor(
                GlobalApplication.getContext(), R.color.color_333333)
            findViewById<TextView>(R.id.tv_start_time).setTextColor(primary)
            findViewById<TextView>(R.id.tv_end_time).setTextColor(primary)
            findViewById<TextView>(R.id.tv_start_time).typeface = Typeface.DEFAULT_BOLD
            findViewById<TextView>(R.id.tv_end_time).typeface = Typeface.DEFAULT_BOLD
        }
    }

    private fun initDatePicker(startTime: String?, endTime: String?) {

        // The picker is built once and reused; its callback writes back to the activity fields, so
        // later opens only need setSelectedDate.
        if (pick == null) {
            pick = MultiPickerView(
                this, TimeUtil.getThreeYearDay(), TimeUtil.getThreeYearDay(3), "yyyy-MM-dd",
                object : MultiPickerView.Callback {
                    override fun onTimeSelected(startTime: String, endTime: String) {
                        this@HxOrderActivity.startTime = startTime
                        this@HxOrderActivity.endTime = endTime

                        // Both bounds empty means the range was cleared, so the grey placeholders
                        // come back.
                        if (startTime.isEmpty() && endTime.isEmpty()) {
                            findViewById<TextView>(R.id.tv_start_time).text = "选择开始时间"
                            findViewById<TextView>(R.id.tv_end_time).text = "选择结束时间"
                            findViewById<TextView>(R.id.tv_start_time).setTextColor(UIUtils.getColor(
                                    GlobalApplication.getContext(), R.color.color_C9C9C9))
                            findViewById<TextView>(R.id.tv_end_time).setTextColor(UIUtils.getColor(
                                    GlobalApplication.getContext(), R.color.color_C9C9C9))
                            findViewById<TextView>(R.id.tv_start_time).typeface = Typeface.DEFAULT
                            findViewById<TextView>(R.id.tv_end_time).typeface = Typeface.DEFAULT
                        } else {
                            applyTimeRangeToUi(startTime, endTime)
                        }
                        // Any range change restarts paging from the first page.
                        pageNo = 1
                        getOrderList()
                    }
                }
            )
        }
        pick?.setSelectedDate(startTime, endTime)
        pick?.show()
    }

    private fun initRecycler() {
        mAdapter = OrderHxListAdapter(personType)
        mAdapter?.onCheckedChange = {
            updateConfirmButton()
        }
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        mAdapter?.setEmptyView(R.layout.mps_page_empty, findViewById<RecyclerView>(R.id.rv_list))
        // isFirst = false makes getOrderList advance pageNo instead of resetting it.
        mAdapter?.setOnLoadMoreListener({
            getOrderList(isFirst = false)
        }, findViewById<RecyclerView>(R.id.rv_list))
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        updateConfirmButton()
    }

    private fun updateConfirmButton() {
        val list = mAdapter?.data?.filter { it.isChecked == true }
        // Example: checked balances 100 and -150 sum to -50, so the button reads 还款 with 50
        // formatted; a sum of 0 or more reads 抵扣.
        var totalPrice = 0.0
        list?.forEach {
            totalPrice += MpsUtils.toDouble(it.balancePrice)
        }

        val text = if (totalPrice < 0) "还款" else "抵扣"

        findViewById<Button>(R.id.btn_ok).text = "${text} ¥" + MpsUtils.changeValue(MpsUtils.abs(totalPrice))

        //数据刷新时  校验全选
        val data = mAdapter?.data
        choseAll = !data.isNullOrEmpty() && data.all { it.isChecked == true }
        findViewById<CheckBox>(R.id.cb_select).isChecked = choseAll
    }

    private fun getOrderList(isFirst: Boolean = true) {
        if (isFirst) {
            pageNo = 1
        } else {
            pageNo++
        }

        val map = HashMap<String, Any?>()
        map["pageNo"] = pageNo
        // Captured at send time because a search or date change can reset pageNo before this
        // response arrives.
        val requestPage = pageNo
        map["pageSize"] = 20
        map["startTime"] = startTime
        map["endTime"] = endTime

        val observable = if (personType == 2) {
            // targetId is used when there is no orderDetail or its id is null.
            val supplierId = orderDetail?.supplierId ?: targetId
            map["supplierId"] = supplierId
            map["searchParam"] = mOrderNo
            MyRetrofit.create.getOrderHxListForPurchase(map)
        } else {
            val customerId = orderDetail?.customerId ?: targetId
            map["customerId"] = customerId
            map["orderNo"] = mOrderNo
            MyRetrofit.create.getOrderHxListForSales(map)
        }

        startRefresh()
        showLoadingDialog()
        rxManager.subscribe(observable.compose(RxSchedulers.compose()).`as`(
            AutoDispose.autoDisposable(scopeProvider)).subscribe(
            { result ->
                // A later page that comes back after the list went back to page 1 is stale.
                if (requestPage > 1 && requestPage != pageNo) return@subscribe
                hideLoadingDialog()
                endRefresh()

                // 本地已选但接口未返回的核销单置顶合并；若接口 list 为空但本地有核销数据，用本地兜底
                val hxSoucreList = arrayListOf<HxOrderBean>()
                // Read again on each response, so selections replaced by
                // syncHxSelectionFromCustomer are honoured.
                val selectedList = getHxDataList().orEmpty()
                val selectedKeySet = selectedList.mapNotNull { it.hxMatchKey() }.toSet()
                val currentId = orderDetail?.id
                // Holds only the keys of this page, so a selected order the server places on a
                // later page is still pinned on page 1.
                val hxSet = result.list?.mapNotNull { it.hxMatchKey() }?.toSet().orEmpty()

                // Example: the server returns A and B while the local selection holds B and C; row
                // B is checked and C is queued to be pinned.
                if (!result.list.isNullOrEmpty()) {
                    result.list?.forEach { item ->
                        item.hxMatchKey()?.let { key ->
                            if (selectedKeySet.contains(key)) {
                                item.isChecked = true
                            }
                        }
                    }
                    selectedList.forEach {
                        val key = it.hxMatchKey() ?: return@forEach
                        if (!hxSet.contains(key)) {
                            it.isChecked = true
                            hxSoucreList.add(it)
                        }
                    }
                } else if (selectedList.isNotEmpty()) {
                    selectedList.forEach { item ->
                        item.isChecked = true
                        hxSoucreList.add(item)
                    }
                }

                if (requestPage == 1) {
                    // Only the first page gets the locally selected orders that the server did not
                    // return, placed on top. Later pages are appended without rows already shown,
                    // so pinned rows are never added twice.
                    val firstPage = result.list?.apply { addAll(0, hxSoucreList) } ?: hxSoucreList
                    mAdapter?.setNewData(firstPage)
                    findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(0)
                } else {
                    // Drops rows already shown, such as pinned C coming back on page 2; rows with
                    // a null key are not in shownKeys and are always appended.
                    val shownKeys = mAdapter?.data?.mapNotNull { it.hxMatchKey() }?.toSet().orEmpty()
                    result.list?.let { list -> mAdapter?.addData(list.filter { it.hxMatchKey() !in shownKeys }) }
                }
                updateConfirmButton()

                // Fewer than 20 rows marks the last page; exactly 20 allows another load, which
                // may come back empty.
                if (result?.list.isNullOrEmpty() || (result?.list?.size ?: 0) < 20) {
                    mAdapter?.loadMoreEnd(false)
                } else {
                    mAdapter?.loadMoreComplete()
                }
            }, {
                hideLoadingDialog()
                endRefresh()
                // Rolls back the page so a retry asks for the same page; a failed first page
                // leaves pageNo at 1.
                if (!isFirst) {
                    pageNo--
                    mAdapter?.loadMoreFail()
                }
                ToastUtils.showToast(it.message)
            }
        ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CUSTOMER_HX && resultCode == Activity.RESULT_OK) {
            // finish only marks the activity to close, so the lines after it still run; callers
            // from H5 get no further navigation.
            finish()
            if(fromH5)return
            val orderId = data?.getStringExtra("orderId")
            val personType = data?.getIntExtra("personType", 1) ?: 1
            // true opens the purchase order list; otherwise the detail of orderId opens with the
            // personType returned in the result.
            val purchaseMulti = data?.getBooleanExtra("purchaseMulti", false) == true
            if (purchaseMulti) {
                startActivity(Intent(mContext, SimplePurchaseOrderListActivity::class.java))
            } else {
                JumpUtil.jumpToSimpleOrderDetailActivity(orderId, 2, personType)
            }

        }
    }

    private var fromH5 = false

    /**
     * The list returned here is the one syncHxSelectionFromCustomer clears and refills in place.
     */
    private fun getHxDataList(): MutableList<HxOrderBean>? {
        return when (personType) {
            2 -> orderDetail?.hxUnclearList
            else -> orderDetail?.hxOrderList
        }
    }

    /**
     * 客户档案客户核销中已改选定时同步到下单页勾选状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHxOrderSelectionChange(event: HxOrderSelectionChangeEvent) {
        // Events for the other party type or for another id are ignored; personType values other
        // than 1 or 2 skip the id check.
        if (event.personType != personType) return
        when (personType) {
            1 -> {
                if (event.customerId != orderDetail?.customerId) return
            }
            2 -> {
                if (event.supplierId != orderDetail?.supplierId) return
            }
        }
        syncHxSelectionFromCustomer(event.selectedList)
    }

    private fun syncHxSelectionFromCustomer(selectedList: List<HxOrderBean>?) {
        // A null selection gives an empty key set, so the source list is cleared and every row
        // ends unchecked.
        val selectedKeys = selectedList?.mapNotNull { it.hxMatchKey() }?.toSet().orEmpty()
        getHxDataList()?.let { source ->
            source.clear()
            if (selectedList != null) {
                source.addAll(selectedList)
            }
        }
        // A row with a null key is never in selectedKeys and so ends unchecked.
        mAdapter?.data?.forEach { item ->
            item.isChecked = selectedKeys.contains(item.hxMatchKey())
        }
        mAdapter?.notifyDataSetChanged()
        updateConfirmButton()
    }

}
