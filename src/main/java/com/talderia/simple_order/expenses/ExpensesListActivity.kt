/*
 * Shows a paged list of store income and expense records grouped under day headers, along with
 * income and expenditure totals, and lets the user filter by date range, store, search text and
 * dialog options. Every filter change writes into the shared `form`, resets `pageNo` to 1 and
 * calls `requestData`. For page 1, `requestData` also calls `requestTotalData` to refresh the
 * totals. When a detail screen is opened, the tapped row's position and id are stored in
 * `delayRefreshBean`; a `DelayRefreshEvent` then marks the list for reload, and `onResume` either
 * reloads from page 1 or refetches just that one row.
 */
package com.talderia.simple_order.expenses

import android.content.Intent
import android.graphics.Typeface
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.MyItemDecoration
import com.talderia.core.constants.Constants
import com.talderia.core.data.DelayRefreshBean
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.ShopBean
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.filter.BaseFilterDataBean
import com.talderia.core.filter.BaseFilterListDialog
import com.talderia.core.filter.MultiPickerView
import com.talderia.core.utils.DeepCopyUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SearchUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.StorePaymentListBean
import com.talderia.simple_order.data.TimeTitle
import com.talderia.simple_order.form.StorePaymentForm
import com.uber.autodispose.AutoDispose
import kotlinx.android.synthetic.main.activity_expenses_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/order/ExpensesListActivity")
class ExpensesListActivity : BaseActivity() {

    /**
     * Settlement-method choices for the filter dialog; `requestSettleType` fills it, always
     * starting with a selected "全部" entry whose id is empty.
     */
    var dataSettlementMethod: MutableList<BaseFilterDataBean> = ArrayList()

    /**
     * Shared request state: filters, search text, store and page are all written here before each
     * list or totals request.
     */
    var form = StorePaymentForm()

    /**
     * Null until `getStoreData` runs; it then holds the full store list with an "all stores" entry
     * at index 0.
     */
    var shopList: ArrayList<ShopBean>? = null
    var shopDialog: BaseDrawerDialog? = null

    var mAdapter: ExpensesListAdapter?=null

    /**
     * 1-based page index; the load-more listener increments it and a failed load-more decrements
     * it again.
     */
    var pageNo = 1

    var pick: MultiPickerView? = null

    var dialog: BaseFilterListDialog?=null

    override fun getLayoutId(): Int {
        return R.layout.activity_expenses_list
    }

    override fun initTitle() {
        super.initTitle()
        tv_title.text = "收支"
        tv_right.text = "记账"
        et_search.hint = "输入收支类型、经办人、备注搜索"

        tv_filter.visibility = View.VISIBLE


        // The "记账" entry is shown only when the permission check passes.
        if (MpsUtils.hasPermissionCheck("appRevenueExpenditure_100002")) {
            tv_right.visibility = View.VISIBLE
        } else {
            tv_right.visibility = View.GONE
        }
    }

    /**
     * Only records that a refresh is needed; the reload itself waits for `onResume`, so no request
     * runs while another screen is on top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshPage(event: DelayRefreshEvent) {
        delayRefreshBean.isNeedRefresh = true
        delayRefreshBean.isFullRefresh = event.isFull
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before reloading, so one event causes only one reload. A full
        // refresh restarts at page 1; otherwise only the row remembered in `selectId` is
        // refetched.
        if (delayRefreshBean.isNeedRefresh) {
            delayRefreshBean.isNeedRefresh = false
            if (delayRefreshBean.isFullRefresh) {
                pageNo = 1
                requestData()
            } else {
                requestData(delayRefreshBean.selectId)
            }
        }
    }

    override fun initView() {
        super.initView()

        // The starting status filter is set before the first `requestData` below.
        form.orderStatus = "4"
        // Restores the last saved date range. An empty start falls back to `getFewDay(-29)`, an
        // empty end falls back to today, and a start earlier than the configured earliest list
        // date is raised to that date.
        MultiPickerView.getPickerFilterDatetime(Constants.PICKER_FILTER_DATETIME_FOR_EXPENSES_LIST_KEY) { startTime, endTime ->
            val listConfigTime = MpsUtils.getListConfigTime("simpleStorePayment")
            val reqStartTime = if (startTime.isNullOrEmpty()) TimeUtil.getFewDay(-29) else startTime
            val reqEndTime = if (endTime.isNullOrEmpty()) TimeUtil.getNowTimeYMD() else endTime
            val reqStartResult = TimeUtils.string2Millis(reqStartTime, "yyyy-MM-dd")
            val configResult = TimeUtils.string2Millis(listConfigTime, "yyyy-MM-dd")

            form.startTime = if (reqStartResult < configResult) listConfigTime else reqStartTime
            form.endTime = reqEndTime

            setTime()
        }

        initAdapter()

        initListener()

        requestData()

        SearchUtil().addTextChange(this, et_search, action_clean, object : SearchUtil.SearchBack {
            override fun onSearchBack(editData: String) {
                form.searchParam = editData
                pageNo = 1
                requestData()
            }
        })
    }

    private fun initListener() {

        tv_right.setOnClickListener {
            startActivity(Intent(mContext, ExpenseActivity::class.java))
        }


        srl_list.setOnRefreshListener {
            pageNo = 1
            requestData()
        }

        // Load-more asks for the next page; `requestData` discards the response if the list has
        // been reset to page 1 in the meantime.
        mAdapter?.setOnLoadMoreListener(
            {
                pageNo++
                requestData()
            },
            rv_list
        )

        ll_time_select.setOnClickListener {
            initDatePicker(form.startTime, form.endTime)
        }

        // If the settlement methods have not arrived yet, they are fetched first and the dialog
        // opens once they load.
        tv_filter.setOnClickListener {
            if (dataSettlementMethod.isNullOrEmpty()) {
                requestSettleType(true)
            } else {
                showDialog()
            }
        }

        //查询结算方式数据
        requestSettleType()

        tv_store?.setOnClickListener {
            // With no cached stores, the list is fetched and the dialog opens after it arrives;
            // otherwise the cached list is reused.
            shopList.let {
                if (it.isNullOrEmpty()) {
                    getStoreData()
                } else {
                    showShopDialog(it)
                }
            }
        }
    }

    private fun initAdapter() {
        mAdapter = ExpensesListAdapter()
        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.addItemDecoration(
            MyItemDecoration().setColor(
                R.color.color_1a000000
            ).setDividerHeight(1f).setMargin(10f)
        )
        rv_list.adapter = mAdapter

        // Only real records respond to taps, not day-header rows. Position and id are kept so that
        // a later partial refresh can replace or remove this exact row.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            val bean = adapter.data[position] as MultiItemEntity
            if (bean is StorePaymentListBean) {
                delayRefreshBean.chosePosition = position
                delayRefreshBean.selectId = bean.id
                startActivity(Intent(mContext, ExpenseDetailActivity::class.java).putExtra("orderId", bean.id))
            }
        }
        mAdapter?.setEmptyView(R.layout.mps_page_empty, rv_list)
    }

    /**
     * With no `selectId`, loads page `pageNo` into the grouped list. With a `selectId`, refetches
     * that single record using a deep copy of `form` with page 1 and the id set, so the shared
     * form is not changed.
     */
    private fun requestData(selectId: String?= null) {
        form.storeId = storageId
        form.pageNo = pageNo
        // Captured so the callback can tell whether `pageNo` moved while this request was in
        // flight.
        val requestPage = pageNo

        if (pageNo == 1) requestTotalData()

        showLoadingDialog()
        val flowable = if (selectId.isNullOrEmpty()) {
            MyRetrofit.create.getStorePaymentList(form)
        } else {
            val copy = DeepCopyUtils.copy(form)
            copy?.pageNo = 1
            copy?.id= selectId
            MyRetrofit.create.getStorePaymentList(copy!!)
        }

        rxManager.subscribe(flowable.compose(RxSchedulers.compose()).`as`(
            AutoDispose.autoDisposable(scopeProvider)
        ).subscribe({
            hideLoadingDialog()
            srl_list.isRefreshing = false

            if (!selectId.isNullOrEmpty()) {
                // Without a remembered position there is no row to update. A non-empty result
                // whose first id differs from `selectId` is also ignored.
                var chosePosition = delayRefreshBean.chosePosition ?: return@subscribe
                if (!it.list.isNullOrEmpty() && selectId != it.list?.get(0)?.id) return@subscribe

                // An empty result means the record no longer matches the filters, so its row is
                // removed; otherwise the row is replaced in place.
                if (it.list.isNullOrEmpty()) {
                    mAdapter?.remove(chosePosition)
                } else {
                    mAdapter?.setData(chosePosition, it.list!![0])
                }
            } else {
                // A later page that comes back after the list went back to page 1 is stale.
                if (requestPage > 1 && requestPage != pageNo) return@subscribe
                if (requestPage == 1) {
                    mutableList.clear()
                    rv_list.scrollToPosition(0)
                }

                // Each record is compared with the last entry in the list, which may be a header
                // or a record, and a `TimeTitle` is inserted whenever the day changes. For
                // example, records A and B from one day and C from the next give [T, A, B, T, C]
                // on an empty list. A new page continues from the existing last entry, so it adds
                // no duplicate header for the same day.
                it.list?.forEach { childItem ->
                    val lastItem = mutableList.lastOrNull()
                    if (lastItem is TimeTitle && TimeUtil.isSameDay(childItem.gmtCreate, lastItem.gmtCreate)
                        || (lastItem is StorePaymentListBean && TimeUtil.isSameDay(childItem.gmtCreate, lastItem.gmtCreate))
                    ) {
                        mutableList.add(childItem)
                    } else {
                        val timeTitleItem = TimeTitle(childItem.gmtCreate)
                        mutableList.add(timeTitleItem)
                        mutableList.add(childItem)
                    }
                }
                mAdapter?.setNewData(mutableList)
                if (it != null && !it.list.isNullOrEmpty()) {
                    // A page with fewer than 20 records is taken as the last one, so load-more is
                    // switched off. An empty page ends load-more.
                    if (it.list?.size?: 0 < 20) {
                        mAdapter?.setEnableLoadMore(false)
                    } else {
                        mAdapter?.loadMoreComplete()
                    }
                } else {
                    mAdapter?.loadMoreEnd()
                }
            }
        }) {
            hideLoadingDialog()
            srl_list.isRefreshing = false
            // Only a failed load-more rolls back `pageNo`, so the next load-more retries the same
            // page.
            if (selectId.isNullOrEmpty() && pageNo > 1) {
                pageNo--
                mAdapter?.loadMoreFail()
            }
            ToastUtils.showToast(it.message)
        })
    }

    /**
     * Backing list handed to the adapter; it mixes `TimeTitle` headers and `StorePaymentListBean`
     * records, and is cleared on each page-1 load.
     */
    val mutableList = ArrayList<MultiItemEntity>()

    /**
     * Holds the pending-refresh flags and the position and id of the last opened record.
     */
    val delayRefreshBean = DelayRefreshBean(null,null,false, false)

    /**
     * Uses the same `form` as the list, so the totals follow the current filters. It is called
     * only for page-1 loads.
     */
    private fun requestTotalData() {
        val flowable = MyRetrofit.create.getStorePaymentTotalList(form)

        rxManager.subscribe(flowable.compose(RxSchedulers.compose()).`as`(
            AutoDispose.autoDisposable(scopeProvider)
        ).subscribe({
            srl_list.isRefreshing = false

            tv_income_total.text = MpsUtils.dealPrice(it?.inAmountTotal, 14)
            tv_expenditure_total.text = MpsUtils.dealPrice(it?.outAmountTotal, 14)
        }) {
            srl_list.isRefreshing = false
            ToastUtils.showToast(it.message)
        })
    }

    /**
     * Passing true rebuilds the dialog, so newly loaded settlement methods appear.
     */
    fun showDialog(isSetData: Boolean=false) {
        setFilterData(isSetData)
        dialog?.showDialog()
    }

    fun setFilterData(isSetData: Boolean=false) {
        // The dialog is built once and reused, keeping its selections between openings, unless a
        // rebuild is asked for.
        if (dialog == null || isSetData) {
            dialog = BaseFilterListDialog(mContext).initDialog().setAngleMark(tv_filter_num)
            dialog?.run {
                setExpensesType()
                setExpensesStatus()
                //结算方式
                setCustomize("结算方式", "8816", dataSettlementMethod)
                setItemClick(object : BaseFilterListDialog.FilterDialogCallback {
                    // Each returned selection is routed to a `form` field by its parent id; then
                    // the list reloads from page 1.
                    override fun getFilter(startTime: String, endTime: String, backList: MutableList<BaseFilterDataBean>) {
                        backList.forEach {
                            when(it.parentId) {
                                "9363" -> {
                                    //收支类型
                                    form.type = it.childId
                                }

                                "9364" -> {
                                    //状态
                                    form.orderStatus = it.childId
                                }

                                "8816" -> {
                                    //结算方式
                                    form.settleWayId = it.childId
                                }
                            }
                        }
                        pageNo = 1
                        requestData()
                    }
                })
            }
        }
    }

    //查询默认结算方式接口
    private fun requestSettleType(isShowDialog: Boolean=false) {
        // 获取默认结算方式
        val flowable = MyRetrofit.create.getDefaultSettleType("0")

        rxManager.subscribe(flowable.compose(RxSchedulers.compose()).`as`(
            AutoDispose.autoDisposable(scopeProvider)
        ).subscribe({
            // Cleared first, so a repeated fetch does not duplicate entries. Server items take
            // indexes starting at 1, after the "全部" entry at 0.
            dataSettlementMethod.clear()
            dataSettlementMethod.add(BaseFilterDataBean(0, "全部", "8816", "", true))

            it?.forEachIndexed { index, orderChargeItem ->
                dataSettlementMethod.add(BaseFilterDataBean(index+1, orderChargeItem.settleWayName, "8816", orderChargeItem.settleWayId))
            }

            if (isShowDialog) {
                showDialog(true)
            }
        }) {
            ToastUtils.showToast(GlobalApplication.getContext(), it.message)
        })
    }

    //弹出日期选择器
    private fun initDatePicker(curStartTime: String?=null, curEndTime: String?=null) {
        // The picker is created once, limited to the range from the configured earliest date to
        // today. Later openings only preset the current range.
        if (pick == null) {
            val listConfigTime = MpsUtils.getListConfigTime("simpleStorePayment")
            pick = MultiPickerView(this, listConfigTime, TimeUtil.getNowTimeYMD(), "yyyy-MM-dd", object : MultiPickerView.Callback {
                override fun onTimeSelected(startTime: String, endTime: String) {
                    val reqStartResult = TimeUtils.string2Millis(startTime, "yyyy-MM-dd")
                    val configResult = TimeUtils.string2Millis(listConfigTime, "yyyy-MM-dd")

                    // A start earlier than the earliest allowed date is rejected with a toast, and
                    // the form stays unchanged. An accepted range is applied, reloaded from page 1
                    // and saved under the same key that `initView` reads.
                    if (reqStartResult < configResult) {
                        ToastUtils.showToast("开始日期不能小于${listConfigTime.replaceFirst('-','年').replaceFirst('-','月').replaceFirst('-','日')}")
                    } else {
                        form.startTime = startTime
                        form.endTime = endTime
                        setTime()

                        pageNo = 1
                        requestData()

                        MultiPickerView.savePickerFilterDatetime(Constants.PICKER_FILTER_DATETIME_FOR_EXPENSES_LIST_KEY, startTime, endTime)
                    }
                }
            })
        }

        pick?.setSelectedDate(curStartTime, curEndTime)
        pick?.show()
    }

    fun setTime() {
        // Placeholders in grey regular text appear only when both dates are empty; otherwise both
        // values are shown in dark bold text.
        if (form.startTime.isNullOrEmpty() && form.endTime.isNullOrEmpty()) {
            tv_start_time.text = "选择开始时间"
            tv_end_time.text = "选择结束时间"
            tv_start_time.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_C9C9C9))
            tv_end_time.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_C9C9C9))
            tv_start_time.typeface = Typeface.DEFAULT
            tv_end_time.typeface = Typeface.DEFAULT
        } else {
            tv_start_time.text = form.startTime
            tv_end_time.text = form.endTime
            tv_start_time.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333))
            tv_end_time.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333))
            tv_start_time.typeface = Typeface.DEFAULT_BOLD
            tv_end_time.typeface = Typeface.DEFAULT_BOLD
        }
    }

    /**
     * Selected store id copied into `form.storeId` on every `requestData`; the "all stores" entry
     * sets it to an empty id.
     */
    var storageId: String?= null

    // 获取全部门店数据
    private fun getStoreData() {
        val map = HashMap<String, Any>()
        // A single page with size 9999 is requested so that all enabled stores arrive in one
        // response.
        map["pageNo"] = "1"
        map["pageSize"] = 9999
        map["isEnable"] = true

        val flowable = MyRetrofit.create.getStoreList(map)
        rxManager.subscribe(flowable.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
            shopList = it as ArrayList<ShopBean>?
            shopList?.add(
                0,
                ShopBean(id = "", storeName = "全部店铺")
            )
            // The dialog opens only if the server returned stores; the prepended entry alone is
            // not enough.
            if (!it.isNullOrEmpty()) {
                showShopDialog(shopList)
            }
        }) {
            ToastUtils.showToast(it.message)
        })
    }

    private fun afterShopChose(it: ShopBean){
        storageId = it.id
        tv_store?.text=it?.storeName
        pageNo = 1
        requestData()
    }

    private fun searchStore(searchData: String) {
        // Substring match on store name. When the search text is non-empty, the empty-id "all
        // stores" entry is dropped; with no cached list, null is passed on to the dialog.
        val list = shopList?.filter { it.storeName?.contains(searchData) ?: false }
        val data = ArrayList<ShopBean>()
        list?.forEach {
            if (!searchData.isNullOrEmpty() && it.id.isNullOrEmpty()) {
            } else {
                data.add(it)
            }
        }
        showShopDialog(if (list == null) null else data, searchData)
    }

    //选择门店列表弹框
    fun showShopDialog(list: ArrayList<ShopBean>?, searchWord: String? = null) {
        // The drawer and its search box are set up once. The adapter is re-initialised on every
        // call, with the label, a selected-check against `storageId` and the click handler.
        if (shopDialog == null) {
            shopDialog = BaseDrawerDialog(mContext)
            shopDialog?.initDialog()
            shopDialog?.setTitle("请选择店铺")
            shopDialog?.setGoneAdd()
            shopDialog?.setVisibleClose()
            shopDialog?.initSearch(this, "请输入店铺名称") {
                searchStore(it)
            }
        }
        shopDialog?.initAdapter(list, {
            return@initAdapter it.storeName ?: ""
        }, {
            return@initAdapter it.id == storageId
        }, { position, itemBean ->
            itemBean?.let {  afterShopChose(itemBean) }
        })

        shopDialog?.showDialog()
    }
}
