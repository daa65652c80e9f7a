/*
 * Shows a paged list of customers (personType 1) or suppliers (personType 2) with a totals header,
 * and lets the user search, pull to refresh, load more and filter by date range and status. Every
 * request reads the shared postMap, which the search box, the filter dialog and the restored date
 * range all write into before a reload. getSimpleComeAndGoDataList sets pageNo and passes control
 * to the customer or supplier loader. Page-1 loads also fetch the totals, replace the adapter data
 * and scroll to the top, while later pages append. The date picker's chosen range reaches postMap
 * only when the filter dialog reports its filter back.
 */
package com.talderia.simple_order.come_and_go

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.blankj.utilcode.util.TimeUtils
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.constants.Constants
import com.talderia.core.filter.BaseFilterDataBean
import com.talderia.core.filter.BaseFilterListDialog
import com.talderia.core.filter.MultiPickerView
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SearchUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SimpleComeAndGoDataBean
import com.talderia.simple_order.data.SimpleCustomerDataBean
import com.talderia.simple_order.data.SimpleSupplierDataBean
import com.uber.autodispose.AutoDispose

import java.util.HashMap

class SimpleComeAndGoListChildFragment : BaseFragment() {
    /**
     * Read from the "personType" argument in initData. The value 1 selects customer endpoints and
     * labels and 2 selects supplier ones; any other value matches no branch in the loaders, so
     * nothing is requested.
     */
    var personType: Int = 0
        private set
    private var simpleComeAndGoListAdapter: SimpleClientListAdapter? = null
    /**
     * Page of the latest list request: reset to 1 for fresh loads, incremented for load-more, and
     * stepped back by one when a later page fails.
     */
    private var pageNo: Int = 1
    /**
     * Request body shared by the list and totals calls, so the totals follow the same search, date
     * and status filters and also carry the current pageNo.
     */
    private var postMap: HashMap<String, Any> = HashMap()
    /**
     * Set by setPermission and read once in initView to show or hide the bottom bar.
     */
    private var hasBottom = false
    /**
     * Built lazily by setFilterData and reused, so the user's selections stay between openings.
     */
    var dialog: BaseFilterListDialog? = null
    /**
     * Built on first use by initDatePicker and reused afterwards.
     */
    var pick: MultiPickerView? = null
    var startTime: String? = null
    var endTime: String? = null

    init {
        // Default filter, sent as a Boolean. The filter dialog may replace it with a Boolean or an
        // Int, or remove it.
        postMap["isEnable"] = true
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_simple_come_and_go_list_child
    }

    override fun initData() {
        super.initData()
        // A missing argument or bundle leaves personType at 0.
        personType = arguments?.getInt("personType", 0) ?: 0
        // Restores the saved date range under a key chosen by personType (2 gives the purchase
        // key, any other value the sales key) and writes it into postMap through the callback;
        // setTimeText below reads the values back from postMap.
        MultiPickerView.getPickerFilterDatetime(if (personType == 2) Constants.PICKER_FILTER_DATETIME_FOR_PURCHASE_COME_AND_GO_LIST_KEY else Constants.PICKER_FILTER_DATETIME_FOR_SALES_COME_AND_GO_LIST_KEY)
        { startTime, endTime ->
            var tempStartTime = startTime
            // An empty start is stored as it is, with no clamping.
            if (tempStartTime.isNotEmpty()) {
                // the start date may not be earlier than the configured list date
                val listConfigTime = MpsUtils.getListConfigTime(if (personType == 1) "simpleOrderList" else "simplePurchaseList")
                // Both dates are parsed as yyyy-MM-dd millis. When the saved start is earlier than
                // the configured list date, the configured date replaces it. The config key is
                // simpleOrderList for personType 1 and simplePurchaseList otherwise.
                if (TimeUtils.string2Millis(tempStartTime, "yyyy-MM-dd") < TimeUtils.string2Millis(listConfigTime, "yyyy-MM-dd")) {
                    tempStartTime = listConfigTime
                }
            }
            postMap["startTime"] = tempStartTime
            postMap["endTime"] = endTime
        }
        // The dialog is null until this call builds it, so it must run before setTimeText and
        // showAngleMark.
        setFilterData()
        dialog?.setTimeText(postMap["startTime"] as String?, postMap["endTime"] as String?, false)
        dialog?.showAngleMark()
        // initView reads hasBottom, so the bottom bar appears only if this has already run.
        setPermission()
    }

    override fun initView(view: View) {
        super.initView(view)
        //搜索
        SearchUtil().addTextChange(activity as Activity,
            requireView().findViewById(R.id.et_search), requireView().findViewById(R.id.action_clean),
            object : SearchUtil.SearchBack {
                override fun onSearchBack(editData: String) {
                    // A new search term reloads from page 1 with the default isFirst.
                    postMap["searchParam"] = editData
                    getSimpleComeAndGoDataList()
                }
            })
        //下拉刷新监听
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).setOnRefreshListener { getSimpleComeAndGoDataList() }
        //筛选条件
        requireView().findViewById<TextView>(R.id.tv_filter)
            .setOnClickListener { showDialog() }
        // The adapter must exist before the first request, because the response callbacks write
        // into it.
        initAdapter()
        getSimpleComeAndGoDataList()
        // Header label for the count; it is empty for any personType other than 1 or 2.
        requireView().findViewById<TextView>(R.id.tv_person_num).text = when (personType) {
            1 -> "客户数"
            2 -> "供应商数"
            else -> ""
        }
        requireView().findViewById<LinearLayout>(R.id.ll_bottom).visibility = if (hasBottom) View.VISIBLE else View.GONE
    }

    override fun initTitle() {
        super.initTitle()
        // The back button is hidden, and the search row gets 16dp left padding and 5dp top and
        // bottom padding.
        requireView().findViewById<ImageView>(R.id.back).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.ll_search).setPadding(UIUtils.dip2px(GlobalApplication.getContext(), 16f), UIUtils.dip2px(GlobalApplication.getContext(), 5f), 0, UIUtils.dip2px(GlobalApplication.getContext(), 5f))
        when (personType) {
            1 -> requireView().findViewById<EditText>(R.id.et_search).hint = ("搜索客户名字/手机号")
            2 -> requireView().findViewById<EditText>(R.id.et_search).hint = ("搜索供应商名字/手机号")
        }
        requireView().findViewById<TextView>(R.id.tv_filter).visibility = View.VISIBLE
    }

    private fun setPermission() {
        // Each list type checks its own permission code, and any other personType gets no bottom
        // bar.
        hasBottom = when (personType) {
            1 -> MpsUtils.hasPermissionCheck("appCustom_300007")
            2 -> MpsUtils.hasPermissionCheck("appSupplier_700007")
            else -> false
        }
    }

    /**
     * setFilterData only builds the dialog when it is missing, so an existing dialog and its
     * selections are shown again.
     */
    fun showDialog() {
        setFilterData()
        dialog?.showDialog()
    }

    fun setFilterData(
        isSetData: Boolean = false
    ) {
        // The dialog is rebuilt only when none exists yet or isSetData forces it.
        if (dialog == null || isSetData) {
            dialog = BaseFilterListDialog(mContext).initDialog()
                .showTimeSelect(timeTitle = "开单日期").setListHeight(0.5f).apply {
                    // Customers get the member status group and suppliers the supplier status
                    // group; both get the account status group and the angle mark on
                    // tv_filter_num.
                    when (personType) {
                        1 -> setMemberStatus()
                        2 -> setSupplierStatus()
                    }
                }.setAccountStatus().setAngleMark(requireView().findViewById(R.id.tv_filter_num))
                .setItemClick(object : BaseFilterListDialog.FilterDialogCallback {
                    override fun getFilter(
                        startTimeS: String,
                        endTimeS: String,
                        backList: MutableList<BaseFilterDataBean>
                    ) {
                        // The dialog's range replaces the range in postMap before the status
                        // groups are applied.
                        postMap["startTime"] = startTimeS
                        postMap["endTime"] = endTimeS
                        // Each selected item is dispatched by its group id, and unknown group ids
                        // are ignored.
                        for (bean in backList) {
                            when (bean.parentId) {
                                "9362" -> {
                                    // The same group writes accountStatus for customers and
                                    // creditType for suppliers; other personType values drop it.
                                    when (personType) {
                                        1 -> postMap["accountStatus"] = bean.childId//客户 挂账状态
                                        2 -> postMap["creditType"] = bean.childId//供应商 挂账状态
                                    }
                                }
                                "8843" -> {
                                    // This group sends isEnable as a Boolean. A childId other than
                                    // "0" or "1" removes the key, so the request is not filtered
                                    // on it.
                                    when (bean.childId) {
                                        "0" -> postMap["isEnable"] = false
                                        "1" -> postMap["isEnable"] = true
                                        else -> postMap.remove("isEnable")
                                    }
                                }
                                "8828" -> {
                                    // This group writes the same key as an Int 0 or 1. If both
                                    // groups appear in backList, whichever comes later wins.
                                    when (bean.childId) {
                                        "0" -> postMap["isEnable"] = 0
                                        "1" -> postMap["isEnable"] = 1
                                        else -> postMap.remove("isEnable")
                                    }
                                }
                            }
                        }
                        // Reloads from page 1, then saves the range under the same key initData
                        // restores from.
                        getSimpleComeAndGoDataList()
                        MultiPickerView.savePickerFilterDatetime(if (personType == 2) Constants.PICKER_FILTER_DATETIME_FOR_PURCHASE_COME_AND_GO_LIST_KEY else Constants.PICKER_FILTER_DATETIME_FOR_SALES_COME_AND_GO_LIST_KEY, startTimeS, endTimeS)
                    }

                    override fun selectTime(
                        startTime: String?,
                        endTime: String?
                    ) { //选择时间
                        // Opens the picker preset to the dialog's current range.
                        initDatePicker(startTime, endTime)
                    }
                })
        }
    }

    /**
     * 选择时间
     */
    private fun initDatePicker(curStartTime: String?, curEndTime: String?) {
        // min is read only when the picker is first built, so it stays fixed for this fragment's
        // picker.
        if (pick == null) {
            val min = MpsUtils.getListConfigTime(if (personType == 1) "simpleOrderList" else "simplePurchaseList")
            pick = MultiPickerView(requireActivity(), min, TimeUtil.getThreeYearDay(3),
                "yyyy-MM-dd",
                object : MultiPickerView.Callback {
                    override fun onTimeSelected(startTime: String, endTime: String) {
                        // A start earlier than min shows a toast and keeps the dialog's previous
                        // range. The toast turns the dashes of min into 年 and then 月; yyyy-MM-dd
                        // has only two dashes, so the third replace changes nothing.
                        if (TimeUtils.string2Millis(startTime, "yyyy-MM-dd") < TimeUtils.string2Millis(min, "yyyy-MM-dd")) {
                            ToastUtils.showToast("开始日期不能小于" + min.replaceFirst('-', '年').replaceFirst('-', '月').replaceFirst('-', '日'))
                            return
                        }
                        // An accepted range goes only to the dialog; postMap changes when the
                        // dialog later calls getFilter.
                        dialog?.setTimeText(startTime, endTime)
                    }
                })
        }
        pick?.setBottomTWM(2)
        // Presets the picker to the range passed in from the dialog.
        pick?.setSelectedDate(curStartTime, curEndTime)
        pick?.show()
    }

    /**
     * 初始化适配器
     */
    private fun initAdapter() {
        // The adapter is given personType.
        simpleComeAndGoListAdapter = SimpleClientListAdapter(personType)
        // This view is shown while the adapter holds no rows.
        simpleComeAndGoListAdapter!!.emptyView =
            View.inflate(mContext, R.layout.mps_page_empty, null)
        requireView().findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.rv_list).adapter = simpleComeAndGoListAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(
            DefaultSpaceItemDecoration(UIUtils.getDimens(GlobalApplication.getContext(), R.dimen.dp_8)))
        //上拉加载
        simpleComeAndGoListAdapter?.setOnLoadMoreListener({
            // Load-more asks for the next page.
            getSimpleComeAndGoDataList(false)
        }, requireView().findViewById(R.id.rv_list))
        simpleComeAndGoListAdapter?.setOnItemClickListener { adapter, _, position ->
            val bean = adapter.data[position] as SimpleComeAndGoDataBean
            val intent = Intent(mContext, SimpleComeAndGoDetailActivity::class.java)
            intent.putExtra("personType", personType)
            when (bean) {
                is SimpleCustomerDataBean -> {
                    bean.apply {
                        intent.putExtra("id", id)
                        intent.putExtra("name", name)
                        intent.putExtra("phone", phone)
                    }
                }
                is SimpleSupplierDataBean -> {
                    bean.apply {
                        intent.putExtra("id", id)
                        intent.putExtra("name", name)
                        intent.putExtra("phone", phone)
                    }
                }
            }
            // as? gives null when the key is missing or does not hold a String.
            intent.putExtra("dateRangeStart", postMap["startTime"] as? String)
            intent.putExtra("dateRangeEnd", postMap["endTime"] as? String)
            mContext.startActivity(intent)

        }
    }

    /**
     * Any isFirst other than true, including null, counts as load-more. For example, with pageNo 3
     * a refresh sets it to 1 and a load-more sets it to 4.
     */
    fun getSimpleComeAndGoDataList(isFirst: Boolean? = true) {
        if (isFirst == true) pageNo = 1 else pageNo++
        postMap["pageNo"] = pageNo
        when (personType) {
            1 -> getSimpleCustomerDataList()
            2 -> getSimpleSupplierDataList()
        }
    }

    /**
     * 获取简版往来列表 客户
     */
    private fun getSimpleCustomerDataList() {
        // The page this request was sent for, kept so a late response can be checked against the
        // current pageNo.
        val requestPage = pageNo
        if (pageNo == 1) {
            // Totals are refreshed only with page 1.
            getCustomerAccountTotal()
        }
        // Example of the stale guard below: a load-more for page 2 is still pending when the user
        // refreshes, so pageNo becomes 1; the page-2 reply then fails 2 == 1 and is dropped.
        // Page-1 replies are never dropped.
        rxManager.subscribe(MyRetrofit.create.getClientListData(postMap).compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(
            scopeProvider)).subscribe({
            // A later page that comes back after the list went back to page 1 is stale.
            if (requestPage > 1 && requestPage != pageNo) return@subscribe
            hideLoadingDialog()
            endRefresh()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.isRefreshing = false
            // Page 1 replaces the rows and scrolls back to the top; later pages append.
            if (requestPage == 1) {
                simpleComeAndGoListAdapter?.setNewData(it.list as List<SimpleComeAndGoDataBean>)
                requireView().findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(0)
            } else {
                it.list?.let { data -> simpleComeAndGoListAdapter?.addData(data) }
            }
            // Pages hold up to 20 rows. A null, empty or shorter page ends load-more; a full page
            // of 20 allows another request, which may come back empty.
            if (it?.list == null || it.list!!.isEmpty() || it.list!!.size < 20) {
                simpleComeAndGoListAdapter?.loadMoreEnd()
            } else {
                simpleComeAndGoListAdapter?.loadMoreComplete()
            }
        }, {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.isRefreshing = false
            // On failure a later page steps pageNo back, so the next load-more asks for the same
            // page again. A page-1 failure keeps the rows already shown. Error replies skip the
            // stale check.
            if (pageNo > 1) {
                pageNo--
                simpleComeAndGoListAdapter?.loadMoreFail()
            }
            endRefresh()
            hideLoadingDialog()
            ToastUtils.showToast(it.message)
        }))
    }

    /**
     * 获取简版往来列表 供应商
     */
    private fun getSimpleSupplierDataList() {
        // Same flow as the customer loader, using the supplier list and supplier totals endpoints.
        val requestPage = pageNo
        if (pageNo == 1) {
            getSupplierAccountTotal()
        }
        rxManager.subscribe(MyRetrofit.create.getSupplierDataList(postMap).compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(
            scopeProvider)).subscribe({
            // A later page that comes back after the list went back to page 1 is stale.
            if (requestPage > 1 && requestPage != pageNo) return@subscribe
            hideLoadingDialog()
            endRefresh()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.isRefreshing = false
            if (requestPage == 1) {
                simpleComeAndGoListAdapter?.setNewData(it.list as List<SimpleComeAndGoDataBean>)
                requireView().findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(0)
            } else {
                it.list?.let { data -> simpleComeAndGoListAdapter?.addData(data) }
            }
            // Same end-of-list rule as the customer loader: fewer than 20 rows ends load-more.
            if (it?.list == null || it.list!!.isEmpty() || it.list!!.size < 20) {
                simpleComeAndGoListAdapter?.loadMoreEnd()
            } else {
                simpleComeAndGoListAdapter?.loadMoreComplete()
            }
        }, {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.isRefreshing = false
            // A failed later page steps pageNo back and marks load-more as failed, so it can be
            // retried.
            if (pageNo > 1) {
                pageNo--
                simpleComeAndGoListAdapter?.loadMoreFail()
            }
            endRefresh()
            hideLoadingDialog()
            ToastUtils.showToast(it.message)
        }))
    }

    /**
     * 新版 简版往来列表 客户往来金额
     */
    private fun getCustomerAccountTotal() {
        // Uses the same postMap as the list, so the totals match the current search and filters.
        rxManager.subscribe(MyRetrofit.create.getClientAccountTotal(postMap).compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(
            scopeProvider)).subscribe({
            requireView().findViewById<AppCompatTextView>(R.id.tv_total).text = it.customerNum
            // The sign picks the label and colour. For example, balanceTotal "-150" shows the 欠款
            // label in red with changeValue applied to 150, while 0 or above shows 结余 in the
            // primary colour.
            if (MpsUtils.toDouble(it.balanceTotal) >= 0) {
                requireView().findViewById<TextView>(R.id.tv_total_balance_debt_n).text = ("结余")
                requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance_debt)
                    .setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.colorPrimaryMps))
                requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance_debt).text = MpsUtils.changeValue(it.balanceTotal)
            } else {
                requireView().findViewById<TextView>(R.id.tv_total_balance_debt_n).text = ("欠款")
                requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance_debt)
                    .setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FE3D43))
                requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance_debt).text = MpsUtils.changeValue(MpsUtils.abs(it.balanceTotal))
            }
            // The amount total is shown as returned, with no sign handling.
            requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance).text = MpsUtils.changeValue(it.amountTotal)
        }, {
            ToastUtils.showToast(it.message)
        }))
    }

    /**
     * 新版 简版往来列表 供应商往来金额
     */
    private fun getSupplierAccountTotal() {
        rxManager.subscribe(MyRetrofit.create.getSupplierAccountTotalData(postMap).compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(
            scopeProvider)).subscribe({
            // The supplier count comes from supplierTotalNum.
            requireView().findViewById<AppCompatTextView>(R.id.tv_total).text = it.supplierTotalNum
            if (MpsUtils.toDouble(it.supplierTotalBalance) >= 0) {
                requireView().findViewById<TextView>(R.id.tv_total_balance_debt_n).text = ("结余")
                requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance_debt)
                    .setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.colorPrimaryMps))
                // Without cost-price power the amount shows as "***", but the label and colour
                // still follow the sign of the balance.
                if (MpsUtils.hasCostPricePower()) {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance_debt).text = MpsUtils.changeValue(it.supplierTotalBalance)
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance_debt).text = "***"
                }
            } else {
                requireView().findViewById<TextView>(R.id.tv_total_balance_debt_n).text = ("欠款")
                requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance_debt)
                    .setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FE3D43))
                // The negative branch also masks the absolute balance when cost-price power is
                // missing.
                if (MpsUtils.hasCostPricePower()) {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance_debt).text = MpsUtils.changeValue(MpsUtils.abs(it.supplierTotalBalance))
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance_debt).text = "***"
                }
            }
            // The purchase amount total follows the same cost-price masking.
            if (MpsUtils.hasCostPricePower()) {
                requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance).text = MpsUtils.changeValue(it.supplierTotalPurchaseAmount)
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tv_total_balance).text = "***"
            }
        }, {
            ToastUtils.showToast(it.message)
        }))
    }
}
