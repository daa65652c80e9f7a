/*
 * Shows a paged list of finished orders for one counterpart, and lets each row be shared or
 * printed. personType 2 loads purchase orders filtered by supplierId; any other value loads sales
 * orders filtered by customerId, both within a date range. initData copies the arguments into
 * searchData, initView wires the adapter and swipe refresh, and searchList resets to page 1 before
 * requestOrderData fetches 20 rows and replaces or appends adapter data. Printing starts at
 * getBindStatusStoreId, where PrintMethodRouter picks a cloud, bluetooth or local-agent path; the
 * cloud path picks a template and device, and falls back to getPrintDetailData when results are
 * empty or a request fails. EventBus events either flag a reload for onResume or reload at once
 * when a shared bill in the list changes.
 */
package com.talderia.simple_order.come_and_go

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.synerel.dw.bluetoothprinterlib.PrintByShop
import cn.synerel.dw.bluetoothprinterlib.PrintCountHelper
import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.DelayRefreshBean
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.ShareBillChangedEvent
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunCustomPrintTemplateData
import com.talderia.core.data.YunPrintData
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.dialog.SimpleListChoseWithSureDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SimpleOrderListSearch
import com.talderia.simple_order.order.LocalPrintHelper
import com.talderia.simple_order.order.PrintMethodRouter
import com.talderia.simple_order.order.SimpleOrderPrintUtils
import com.talderia.simple_order.order.SimpleShareOrderDialog
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A host screen can inject a header view, register a refresh callback and read the live filter
 * through getListForm.
 */
class SimpleComeAndGoDetailFragment :BaseFragment(){

    /**
     * Set by PrintMethodRouter's cloud branch; createSelectDeviceDialog uses it to print straight
     * to a single device or to offer a picker.
     */
    private var yunPrintDeviceList: List<YunPrintData>? = null
    private var mAdapter: SimpleComeAndGoDetailAdapter = SimpleComeAndGoDetailAdapter()
    /**
     * Picks the list endpoint, the id field that gets filled, the bill type codes (3 for purchase,
     * 1 otherwise) sent to print APIs, and how the adapter renders rows.
     */
    private var personType = 1 // 1:客户，2：供应商
    /**
     * Shared request body; initData and every requestOrderData change it in place.
     */
    var searchData = SimpleOrderListSearch()
    /**
     * One-based page index; load-more raises it and a failed load-more lowers it again.
     */
    var pageNo = 1

    /**
     * Set by DelayRefreshEvent while the page may be in the background; onResume here reads only
     * isNeedRefresh.
     */
    val delayRefreshBean = DelayRefreshBean(isFullRefresh = false)

    /**
     * Runs on pull-to-refresh before the list reloads, so the host can refresh its own data.
     */
    var listener: (() -> Unit)? = null
    override fun getLayoutId(): Int {
        return R.layout.fragment_simple_come_and_go_detail
    }

    override fun initData() {
        super.initData()
        // Missing arguments default to 1, which selects the sales branch.
        personType = arguments?.getInt("personType",1)?:1
        // Other values set no id filter, but requestOrderData still takes the sales branch for
        // them.
        when(personType){
            1 -> searchData.customerId=arguments?.getString("id")
            2 -> searchData.supplierId=arguments?.getString("id")
        }
        // Absent dates become empty strings instead of null.
        searchData.startTime=arguments?.getString("dateRangeStart")?:""
        searchData.endTime=arguments?.getString("dateRangeEnd")?:""
        requireView().findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
    }

    override fun initView(view: View) {
        super.initView(view)
        initEventBus()
        initAdapter()
        searchList()

        // Notifies the host first, then restarts from page 1.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).setOnRefreshListener {
            listener?.invoke()
            searchList()
        }
    }

    private fun initAdapter(){
        requireView().findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        // Rows render for the same side that the arguments selected.
        mAdapter.setPersonType(personType)
        mAdapter.setEmptyView(View.inflate(mContext, R.layout.mps_page_empty, null))
        // Keeps a header set through setHeaderView visible while the empty view is shown.
        mAdapter.setHeaderAndEmpty(true)
        requireView().findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        // Load-more raises pageNo first, so requestOrderData appends instead of replacing.
        mAdapter.setOnLoadMoreListener({
            pageNo++
            requestOrderData()
        }, requireView().findViewById<RecyclerView>(R.id.rv_list))

        mAdapter.setOnItemClickListener { adapter, _, position ->
            val bean = adapter.data[position] as SimpleOrderBean
            // Purchase rows are classified by purchaseType, sales rows by orderType.
            var purchaseType: Int? = null
            if (personType == 2) { //采购单
                purchaseType = bean.purchaseType
            } else { //销售单
                purchaseType = bean.orderType
            }
            // A type of 3 maps to formType 2; anything else, null included, maps to 0. Example:
            // orderType 3 gives 2, orderType 1 gives 0.
            val formType = if (purchaseType == 3) {
                2
            } else {
                0
            }
            JumpUtil.jumpToSimpleOrderDetailActivity(bean.id, formType, personType)
        }
        requireView().findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(object : RecyclerView.ItemDecoration() {})
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val bean = adapter.data[position] as SimpleOrderBean
            when (view.id) {
                R.id.tv_share -> { // 分享
                    // The dialog's change callback reloads the list from page 1.
                    SimpleShareOrderDialog(mContext, personType, rxManager, scopeProvider, shareBillChangedListener = { searchList() })
                        .initDialog().setSimpleOrderBean(bean).showDialog()
                }

                R.id.tv_print -> { // 计算类型 并打印
                    // Every print request goes through channel routing first.
                    getBindStatusStoreId(bean)
                }
            }
        }

    }

    /**
     * Returns the live object, so a caller's changes apply to the next request.
     */
    fun getListForm(): SimpleOrderListSearch {
        return searchData
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before reloading so later resumes skip it; the list scrolls to the
        // top because page 1 replaces the data.
        if (delayRefreshBean.isNeedRefresh){
            delayRefreshBean.isNeedRefresh = false
            requireView().findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(0)
            searchList()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshPage(event: DelayRefreshEvent) {
        delayRefreshBean.isNeedRefresh = true
        delayRefreshBean.isFullRefresh = event.isFull
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareBillChanged(event: ShareBillChangedEvent){
        // Bill type 3 for purchase, 1 otherwise; the list reloads only when the changed bill is
        // among the rows already loaded.
        val bt = if (personType == 2)3 else 1
        if (event.billType == bt && mAdapter.data.any { it.id == event.id })searchList()

    }
    /**
     * Every full reload starts again from the first page.
     */
    fun searchList(){
        pageNo = 1
        requestOrderData()
    }

    fun setHeaderView(view: View){
        if (mAdapter!=null){
            mAdapter.setHeaderView(view)
            return
        }
        requireView().findViewById<RecyclerView>(R.id.rv_list).post {
            mAdapter.setHeaderView(view)
        }
    }

    /**
     * Forces a new measure after the host changes the header's content.
     */
    fun refreshHeaderLayout(){
        mAdapter.headerLayout?.requestLayout()
        requireView().findViewById<RecyclerView>(R.id.rv_list).requestLayout()
    }


    // 刷新页面回调
    fun onRefreshListener(listener: ()->Unit){
        // Stores the callback that pull-to-refresh invokes.
        this.listener = listener
    }

    // 请求列表数据
    private fun requestOrderData() {

        // Each branch sets only its own status filter, purchaseStatus "3" or orderStatus "4", and
        // leaves the other field unchanged.
        val getOrderListForPurchase = if (personType == 2){
            // 采购单
            searchData.purchaseStatus = "3"
            MyRetrofit.create.getOrderListForPurchase(searchData)
        } else {  // 销售单
            searchData.orderStatus = "4"
            MyRetrofit.create.getOrderListForSales(searchData)
        }
        searchData.pageNo = pageNo
        // Page size 20 matches the end-of-data check in the success handler.
        searchData.pageSize = 20
        // 手动控制加载提示
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.isRefreshing = true

        rxManager.subscribe(getOrderListForPurchase.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ data ->
            hideLoadingDialog()
            endRefresh()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.isRefreshing = false
            // Page 1 replaces all rows and recreates the empty view; later pages append, but only
            // a non-null list.
            if ((pageNo) == 1) {
                mAdapter?.setEmptyView(View.inflate(mContext, R.layout.mps_page_empty, null))
                mAdapter?.setNewData(data.list)
            } else {
                if (data.list != null) {
                    mAdapter?.addData(data.list!!)
                }
            }

            // Fewer than 20 rows marks the last page. Example: 20 rows calls loadMoreComplete, so
            // scrolling asks for the next page; 7 rows calls loadMoreEnd and stops paging.
            if (data.list.isNullOrEmpty() || data.list!!.size < 20) {
                mAdapter?.loadMoreEnd()
            } else {
                mAdapter?.loadMoreComplete()
            }
        }, { e ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.isRefreshing = false
            // A failed load-more rolls pageNo back so the retry asks for the same page; a failed
            // first page only stops the spinner.
            if (pageNo > 1) {
                pageNo--
                mAdapter.loadMoreFail()
            }
            endRefresh()
            hideLoadingDialog()
            ToastUtils.showToast(e.message)
        }))
    }

    // 云单据类型
    private fun getYunBillType(): Int =
        if (personType == 2) 3
        else 1

    // 打印单据类型
    private fun getPrintBillType(): Int =
        if (personType == 2) 3
        else 1

    private fun getBindStatusStoreId(orderDetail: SimpleOrderBean?) {
        // The router chooses the print channel, and each callback continues the chain here; the
        // cloud branch stores the devices before fetching templates so that device selection can
        // see them later.
        PrintMethodRouter.route(
            mContext = mContext,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            storeId = orderDetail?.storeId,
            yunBillType = getYunBillType(),
            printBillType = getPrintBillType(),
            onLoading = { loading -> if (loading) showLoadingDialog() else hideLoadingDialog() },
            onYunPrint = { devices ->
                yunPrintDeviceList = devices
                getYunOrderTemplatesFinal(orderDetail)
            },
            onBluetoothPrint = { getPrintDetailData(orderDetail) },
            onLocalPrint = { printByLocalAgent(orderDetail) }
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun getYunOrderTemplatesFinal(orderDetail: SimpleOrderBean?) {
        val params: HashMap<String, Any> = hashMapOf()
        // Template lists are requested per bill type: 3 for purchase, 1 otherwise.
        if (personType == 2) {
            params["billType"] = 3
        } else {
            params["billType"] = 1
        }
        // Custom-template mode asks only for enabled custom templates; the two endpoints return
        // different element types, hence the unchecked casts below.
        val yunOrderTemplatesResults = if (Constants.useYunCustomPrintType) {
            params["enable"] = true
            MyRetrofit.create.getYunCustomTemplateList(params)// 云打印支持自定义云模板打印
        } else {
            MyRetrofit.create.getYunOrderTemplates(params)
        }
        rxManager.subscribe(
            yunOrderTemplatesResults.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ list ->
                    val ysl: List<YunPrintTemplateData> = if (Constants.useYunCustomPrintType) { // 云打印支持自定义云模板打印
                        // Custom templates become YunPrintTemplateData, with the default flag
                        // mapped to isSelect and null treated as false.
                        val yunPrintTemplateDataList = (list as List<YunCustomPrintTemplateData>?)?.map {
                            YunPrintTemplateData().apply {
                                id = it.id
                                templateName = it.name
                                isSelect = it.isDefault ?: false
                            }
                        }
                        yunPrintTemplateDataList ?: emptyList()
                    } else {
                        (list as List<YunPrintTemplateData>?) ?: emptyList()
                    }
                    hideLoadingDialog()
                    // One template prints at once, several open a picker, and none falls back to
                    // detail printing, which is also what a failed request does.
                    if (ysl.size == 1) { //只有一个模版就直接打印
                        yunTemplatePrint(orderDetail, ysl[0].id ?: "",true)
                    } else if (ysl.isNotEmpty()) { //有多个模版，就列出来，不打印
                        createShopDialog(orderDetail, ysl,true)
                    } else { //模版是空就作普通打印机一样走接口打印
                        getPrintDetailData(orderDetail)
                    }
                }, {
                    getPrintDetailData(orderDetail)
                })
        )
    }

    /**
     * hasYun is passed on to yunTemplatePrint; with the default false, any pick there goes to
     * detail printing.
     */
    private fun createShopDialog(orderDetail: SimpleOrderBean?,templates: List<YunPrintTemplateData>, hasYun: Boolean = false) {
        SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext)
            .setTitle("选择打印模版")
            .setListData(templates)
            .setBtnTopListener(object : SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData>{
                override fun onItemClick(item: YunPrintTemplateData) {
                    yunTemplatePrint(orderDetail, item.id ?: "",hasYun)
                }
            })
            .show()
    }

    private fun createSelectDeviceDialog(orderDetail: SimpleOrderBean?, templateId: String?){
        // In custom mode with no devices, printing falls back to the detail path.
        if (Constants.useYunCustomPrintType) {
            if (yunPrintDeviceList.isNullOrEmpty()) {
                getPrintDetailData(orderDetail)
                return
            }
        }
        // A single device prints directly; a null id becomes an empty string, so yunTemplatePrint
        // does not reopen this dialog.
        if ((yunPrintDeviceList?.size ?: 0) == 1) {
            val idItem = yunPrintDeviceList?.getOrNull(0)
            val id = idItem?.id.orEmpty()
            yunTemplatePrint(orderDetail, templateId,true, id)
            return
        }
        // Declared before assignment so that refreshListener can dismiss the dialog it belongs to.
        var dialog: ChoseYunPrinterListDialog?=null
        dialog = ChoseYunPrinterListDialog(mContext, btnListener = {
            if(it.isNotBlank()){
                yunTemplatePrint(orderDetail, templateId,true, it)
            }else{
                getPrintDetailData(orderDetail)
            }
        },refreshListener = {
            dialog?.dismiss()
            getPrintDetailData(orderDetail)
        })
        dialog.setListData(yunPrintDeviceList)
        // Not cancelable, so the user must pick a device or refresh.
        dialog.setCancelable(false)?.show()
    }
    
    // 云打印，按模版打印单据
    private fun yunTemplatePrint(orderDetail: SimpleOrderBean?,printTemplateId:String?,hasYun:Boolean = false,deviceId:String?=null) {
        // Calls without the cloud flag go straight to detail printing.
        if(!hasYun){
            getPrintDetailData(orderDetail)
            return
        }
        // In custom mode a null deviceId means no device has been chosen yet; the selection dialog
        // calls back here with one.
        if (Constants.useYunCustomPrintType && deviceId == null){// 已经绑定了打印机， 可以多个打印机，且还没有选择
            createSelectDeviceDialog(orderDetail,printTemplateId)
            return
        }
        showLoadingDialog()
        val params: HashMap<String, Any?> = hashMapOf()
        params["id"] =orderDetail?.id
        params["storeId"] = orderDetail?.storeId
        // Null order fields are sent as null values in the map.
        params["printTemplateId"] = printTemplateId
        if (personType == 2) {
            params["billType"] = 3
        } else {
            params["billType"] = 1
        }
        if (Constants.useYunCustomPrintType) {// 云打印支持自定义云模板打印
            // Only the custom endpoint receives a device id.
            params["deviceId"] = deviceId
        }
        rxManager.subscribe(
            (if (Constants.useYunCustomPrintType) { // 云打印支持自定义云模板打印
                MyRetrofit.create.yunCustomPrintOrder(params)
            } else {
                MyRetrofit.create.yunPrintOrder(params)
            }).compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    // A successful cloud print reports the count, shows a toast and reloads.
                    addPrintTimes(orderDetail?.id)
                }, {
                    hideLoadingDialog()
                    // A failed cloud print retries through the detail path.
                    getPrintDetailData(orderDetail)
                })
        )
    }

    //云打印成功的回调
    private fun addPrintTimes(orderId: String?) {
        var billType = PrintCountHelper.BillType.SALE_ORDER
        // The count is reported as PURCHASE for personType 2 and SALE_ORDER otherwise.
        if (personType == 2) {
            billType = PrintCountHelper.BillType.PURCHASE
        }
        PrintCountHelper.report(orderId, billType)
        hideLoadingDialog()
        ToastUtils.showToast("打印成功")
        // Reloads the list from page 1.
        searchList()
    }

    private fun printByLocalAgent(order: SimpleOrderBean?) {
        // The listener maps loading to this fragment's dialog, and a wifi count increment reloads
        // the list.
        LocalPrintHelper.print(
            mContext = mContext,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            orderId = order?.id,
            storeId = order?.storeId,
            tenantId = order?.tenantId,
            billType = getPrintBillType(),
            printMultipleListener = object : PrintMultipleListener {
                override fun printBluetoothAfter() {
                }

                override fun showLoading() {
                    showLoadingDialog()
                }

                override fun hideLoading() {
                    hideLoadingDialog()
                }

                override fun onWifiPrintCountAdd() {
                    searchList()
                }
            }
        )
    }

    // 获取打印详细数据
    private fun getPrintDetailData(order: SimpleOrderBean?) {
        // The store id is sent as the shop of the request.
        val params = PrintWifiRequest(
            billId = order?.id,
            shop = order?.storeId
        )
        // Once bluetooth printing finishes, the listener continues in getPrintDetailDataAfter with
        // the same order id.
        PrintWifiUtils.getPrintDetailData(mContext, scopeProvider, rxManager, if (personType == 2) 3
        else 1, params, object : PrintMultipleListener {
            override fun printBluetoothAfter() {
                getPrintDetailDataAfter(order?.id)
            }

            override fun showLoading() {
                showLoadingDialog()
            }

            override fun hideLoading() {
                hideLoadingDialog()
            }

            override fun onWifiPrintCountAdd() {
                searchList()
            }
        })
    }

    private fun getPrintDetailDataAfter(orderId: String?) {
        // On finish it loads the order's print data; on error it only shows the message.
        PrintByShop.getByShop(scopeProvider, if (personType == 2) "3" else "1", "",
            "0", object : PrintByShop.Finish {
                override fun finish() {
                    printOrder(orderId)
                }

                override fun error(msg: String) {
                    ToastUtils.showToast(msg)
                }
            })
    }

    // 打印数据
    private fun printOrder(orderId: String?) {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.orderPrintData(orderId.orEmpty())
                .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ print ->
                    hideLoadingDialog()

                    // Store data and the short URL are copied onto orderVo before printing;
                    // nothing is printed when orderVo is null.
                    print.orderVo?.shopBean = print.storeVo
                    print.orderVo?.shortUrl = print.shortUrl
                    print.orderVo?.let { printPage(it) }
                }, { e ->
                    ToastUtils.showToast(e.message)
                    hideLoadingDialog()
                })
        )
    }

    // 打印票据
    private fun printPage(order: SimpleOrderBean) {
        // Building the share URL and printing the ticket are left to SimpleOrderPrintUtils.
        SimpleOrderPrintUtils.getShareUrlAndPrintSalesProductBeanForType(order, scopeProvider)
    }

}
