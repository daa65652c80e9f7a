/*
 * Lists delivery orders page by page with a summary of counts, and runs three batch actions on
 * checked rows: warehouse out, distribution export and printing. curOperateType is the mode.
 * switchOperateType sets it along with the adapter's operating and print flags and the bottom bar,
 * and the confirm button dispatches on it. Checks survive paging because loaded rows are re-marked
 * from the adapter's checkedMap. Printing passes through PrintMethodRouter into a cloud box,
 * Bluetooth or local branch, and each branch ends in submitBatchPrintTasks, which hands tasks to
 * SalesOrderBatchPrintHelper and leaves batch mode. Several members are public so the separate
 * callback classes (date pickers, choosers, loaders, OK listeners) can call back in.
 */
package com.talderia.simple_order.order

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.synerel.dw.bluetoothprinterlib.PrintCountHelper
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.base.HttpPSResponse
import com.talderia.core.constants.Constants
import com.talderia.core.data.BatchWarehouseOutResultBean
import com.talderia.core.data.ResultData
import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunCustomPrintTemplateData
import com.talderia.core.data.YunPrintData
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.dialog.CommonDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.SimpleListChoseWithSureDialog
import com.talderia.core.filter.BaseFilterDataBean
import com.talderia.core.filter.BaseFilterListDialog
import com.talderia.core.filter.MultiPickerView
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.SearchUtil
import com.peltafen.res.TimeUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.talderia.simple_order.data.SimpleDistributionListSearch
import com.talderia.simple_order.export.ExportParamBuilder
import com.talderia.simple_order.export.ExportPreviewPrintArgs
import com.talderia.simple_order.export.ExportTaskHelper
import com.talderia.simple_order.export.ExportType
import com.talderia.simple_order.export.OrderExportDialog
import com.talderia.simple_order.print.LongImagePreviewShareHelper
import com.uber.autodispose.AutoDispose
import io.reactivex.Flowable
import kotlin.jvm.internal.Ref

/**
 * 配货单列表：搜索、分页加载与汇总；勾选后批量出库、批量配货（导出配货单据）、批量打印配货单
 */
class SimpleDistributionListFragment : BaseFragment(), OperateStatusListener {
    /**
     * Assigned in initView; any member that reads it must not run before that.
     */
    private lateinit var mAdapter: SimpleDistributionListAdapter
    /**
     * One object holds the search text, filter dates, status list and pageNo, and both the list
     * and the summary requests send it.
     */
    private val searchData = SimpleDistributionListSearch()
    private var isFragmentViewCreated = false
    /**
     * One of the OPERATE_TYPE_* constants; NONE means not in batch mode.
     */
    private var curOperateType = OPERATE_TYPE_NONE

    /** 批量出库后库存不足时的需补货商品弹窗 */
    var viewSupplyNumDialog: CommonDialog? = null

    /** 筛选弹窗：开单日期、出库日期（DatePicker1Callback / DatePicker2Callback 填入）与出库状态 */
    var dialog: BaseFilterListDialog? = null

    /** 容器的「批量操作/取消」按钮，最后一次传入的非空值 */
    private var operateActionView: TextView? = null

    /** 云盒设备：打印分流时取得，选择设备弹窗刷新时更新（SelectDevice*Loader） */
    var yunPrintDeviceList: List<YunPrintData>? = null

    /** 批量打印每打印完一单刷新列表（打印次数、配货状态） */
    private val batchPrintOrderPrintedListener = SalesOrderBatchPrintHelper.OrderPrintedListener { if (view != null) getListData(1) }

    override fun getLayoutId() = R.layout.fragment_simple_distribution_list

    override fun initView(view: View) {
        super.initView(view)
        isFragmentViewCreated = true
        val rvList = requireView().findViewById<RecyclerView>(R.id.rv_list)
        mAdapter = SimpleDistributionListAdapter(arrayListOf())
        rvList.layoutManager = LinearLayoutManager(mContext)
        rvList.adapter = mAdapter
        // Asks for pageNo + 1; getListData steps pageNo back if that page fails, so the next
        // load-more retries it.
        mAdapter.setOnLoadMoreListener({ getListData(searchData.pageNo + 1) }, rvList)
        mAdapter.setOnItemClickListener { _, _, position ->
            // 操作态下点整行即勾选，否则进详情
            if (mAdapter.isOperating) {
                mAdapter.toggleBatchCheckAtAdapterPosition(position)
            } else {
                // In normal mode a row without an id does nothing.
                mAdapter.getItem(position)?.id?.let { JumpUtil.jumpToSimpleDistributionDetailActivity(it) }
            }
        }
        mAdapter.setCheckChangeListener { refreshOperateBottom() }
        // 行内按钮：打印本单（同批量打印），长图分享本单
        mAdapter.setOnItemChildClickListener { _, v, position ->
            val item = mAdapter.getItem(position) ?: return@setOnItemChildClickListener
            // Any child click other than tv_print opens the long image share. Printing one row
            // goes through the batch flow with a one-item list, so it needs the same permission
            // checks.
            if (v.id == R.id.tv_print) startBatchPrintFlow(listOf(item)) else openLongImageShare(item)
        }
        SearchUtil().addTextChange(
            requireActivity(),
            requireView().findViewById<EditText>(R.id.et_search),
            requireView().findViewById<ImageView>(R.id.action_clean),
            object : SearchUtil.SearchBack {
                override fun onSearchBack(editData: String) {
                    // A new search restarts at page 1, which also reloads the summary.
                    searchData.searchParam = editData
                    getListData(1)
                }
            })
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).setOnRefreshListener { getListData(1) }
        requireView().findViewById<View>(R.id.ll_all_checked).setOnClickListener {
            val selectable = mAdapter.getSelectableBatchPrintItems()
            // If every selectable row on this page is checked, the click unchecks them; otherwise,
            // including when nothing is selectable, it takes the select-all branch.
            if (selectable.isNotEmpty() && selectable.all { it.isChecked == true }) {
                mAdapter.unselectAllOnPage()
            } else {
                mAdapter.selectAllSelectableOnPage()
            }
            mAdapter.notifyDataSetChanged()
            refreshOperateBottom()
        }
        requireView().findViewById<TextView>(R.id.tv_operate_confirm).setOnClickListener {
            // OPERATE_TYPE_WAREHOUSE_OUT falls to the else branch together with any other value.
            when (curOperateType) {
                OPERATE_TYPE_DISTRIBUTION -> batchDistribution()
                OPERATE_TYPE_PRINT -> startBatchPrintFlow()
                else -> confirmBatchWarehouseOut()
            }
        }
        // Paired with the removal in onDestroyView; the listener itself also skips the reload when
        // there is no view.
        SalesOrderBatchPrintHelper.addOrderPrintedListener(batchPrintOrderPrintedListener)
        requireView().findViewById<View>(R.id.tv_filter).setOnClickListener { showFilterDialog() }
        getListData(1)
    }

    /** 筛选：两个日期各由日期选择器填入，确定后按日期与出库状态重新查询 */
    private fun showFilterDialog() {
        // The pickers run from the start date configured under "simpleOrderList" to today.
        val beginDateStr = MpsUtils.getListConfigTime("simpleOrderList")
        // Shared by both date fields; it reopens the picker with the current range preselected.
        val pick = { start: String?, end: String?, callback: MultiPickerView.Callback ->
            MultiPickerView(requireActivity(), beginDateStr, TimeUtil.getNowTimeYMD(), "yyyy-MM-dd", callback).apply {
                setSelectedDate(start, end)
                show()
            }
        }
        // Built once and kept, so later opens reuse the same dialog with its earlier selections.
        dialog = dialog ?: BaseFilterListDialog(requireActivity()).initDialog().showTimeSelect(true, "开单日期", "出库日期")
            .setAngleMark(requireView().findViewById(R.id.tv_filter_num)).setWarehouseOutStatus()
            .setItemClick(object : BaseFilterListDialog.FilterDialogCallback {
                override fun getFilter(startTime: String?, endTime: String?, startTimeTwo: String?, endTimeTwo: String?,
                                       backList: MutableList<BaseFilterDataBean>) {
                    // ifEmpty turns "" into null, so a cleared date sends no bound.
                    searchData.startTime = startTime?.ifEmpty { null }
                    searchData.endTime = endTime?.ifEmpty { null }
                    searchData.startOutboundTime = startTimeTwo?.ifEmpty { null }
                    searchData.endOutboundTime = endTimeTwo?.ifEmpty { null }
                    // Only entries with parentId "9385" and a childId count as status choices; no
                    // choice sends null rather than an empty list.
                    searchData.outboundStatusList = backList.filter { it.parentId == "9385" && !it.childId.isNullOrEmpty() }
                        .mapTo(ArrayList()) { it.childId!! }.ifEmpty { null }
                    getListData(1)
                }

                override fun selectTime(startTime: String?, endTime: String?) {
                    // The callback gets this fragment so it can write the chosen dates back.
                    pick(startTime, endTime, DatePicker1Callback(beginDateStr, this@SimpleDistributionListFragment))
                }

                override fun selectTimeTwo(startTime: String?, endTime: String?) {
                    pick(startTime, endTime, DatePicker2Callback(beginDateStr, this@SimpleDistributionListFragment))
                }
            })
        dialog?.showDialog()
    }

    override fun onDestroyView() {
        isFragmentViewCreated = false
        SalesOrderBatchPrintHelper.removeOrderPrintedListener(batchPrintOrderPrintedListener)
        super.onDestroyView()
    }

    fun isFragmentViewCreated(): Boolean = isFragmentViewCreated

    override fun isOperating(): Boolean = curOperateType != OPERATE_TYPE_NONE

    /**
     * 0 退出操作态；1 批量出库、2 批量配货、3 批量打印的勾选。
     */
    fun switchOperateType(operateView: TextView?, operateType: Int) {
        // A null view keeps the stored one, which is how cancelOperateFromListHost reuses it.
        if (operateView != null) operateActionView = operateView
        when (operateType) {
            OPERATE_TYPE_NONE -> {
                curOperateType = operateType
                mAdapter.isOperating = false
                mAdapter.isBatchPrint = false
                // Leaving batch mode clears the checks both in checkedMap, which spans pages, and
                // on the loaded rows.
                mAdapter.checkedMap.clear()
                mAdapter.data.forEach { it.isChecked = false }
                requireView().findViewById<View>(R.id.ll_operate_bottom).visibility = View.GONE
            }

            // Moving between two batch modes keeps the current checks, since only NONE clears
            // them.
            OPERATE_TYPE_WAREHOUSE_OUT, OPERATE_TYPE_DISTRIBUTION, OPERATE_TYPE_PRINT -> {
                curOperateType = operateType
                mAdapter.isOperating = true
                mAdapter.isBatchPrint = operateType == OPERATE_TYPE_PRINT
                requireView().findViewById<View>(R.id.ll_operate_bottom).visibility = View.VISIBLE
                refreshOperateBottom()
            }

            else -> return
        }
        // An unknown operateType has already returned, leaving the state and the button unchanged.
        mAdapter.notifyDataSetChanged()
        updateOperateActionView(operateActionView, isOperating())
    }

    fun cancelOperateFromListHost() {
        switchOperateType(operateActionView, OPERATE_TYPE_NONE)
    }

    /** 本页全选框与底部按钮上的已选数量 */
    private fun refreshOperateBottom() {
        val selectable = mAdapter.getSelectableBatchPrintItems()
        val allChecked = selectable.isNotEmpty() && selectable.all { it.isChecked == true }
        requireView().findViewById<ImageView>(R.id.iv_all_checked)
            .setImageResource(if (allChecked) R.mipmap.ic_checked_blue else R.mipmap.ic_unchecked_blue)
        // For example, print mode with 3 checked gives "批量打印：3", and with none checked just
        // "批量打印".
        val num = mAdapter.getBatchCheckedCount()
        val action = when (curOperateType) {
            OPERATE_TYPE_DISTRIBUTION -> "批量配货"
            OPERATE_TYPE_PRINT -> "批量打印"
            else -> "批量出库"
        }
        requireView().findViewById<TextView>(R.id.tv_operate_confirm).text = if (num > 0) "$action：$num" else action
    }

    /** 已出库的单据不再出库；全部已出库时确认后只退出操作态 */
    private fun confirmBatchWarehouseOut() {
        val checked = mAdapter.getBatchCheckedItems()
        if (checked.isEmpty()) {
            ToastUtils.showToast("请选择要出库的配货单")
            return
        }
        // Orders at status "3" and rows without an id are dropped. For example, 4 checked with one
        // at "3" gives 3 ids; if all are at "3", the OK listener gets an empty list.
        val idList = checked.filter { it.outboundStatus != "3" }.mapNotNull { it.id }
        PSMsgDialog(mContext)
            .setMsg(if (idList.isEmpty()) "所选配货单均已出库" else "确定将${idList.size}张配货单出库？")
            .setBtnOkListener(BatchWarehouseOutOkListener(idList, this))
            .show()
    }

    /** 批量配货：所选配货单按导出方式生成配货单据，导出后预览（可打印） */
    private fun batchDistribution() {
        val checked = mAdapter.getBatchCheckedItems()
        val ids = checked.mapNotNull { it.id }
        if (ids.isEmpty()) {
            ToastUtils.showToast("请选择配货单")
            return
        }
        // The whole export uses the first checked order's storeId.
        val storeId = checked.first().storeId
        // Runs once a way is chosen; only success leaves batch mode, so after a failure the checks
        // stay.
        OrderExportDialog(requireContext()).showDialog { way ->
            ExportTaskHelper.submit(
                requireActivity() as BaseActivity, rxManager, scopeProvider, ExportType.DISTRIBUTION,
                ExportParamBuilder.buildDistributionExportParam(way, ids, storeId),
                ExportPreviewPrintArgs.DistributionPrintArgs(way, ids, storeId), storeId,
                onStart = { showLoadingDialog() },
                onComplete = { hideLoadingDialog() },
                onSuccess = { cancelOperateFromListHost() }
            )
        }
    }

    /** 批量打印配货单：用首单门店查询打印方式，整批按该方式打印 */
    private fun startBatchPrintFlow(orders: List<SimpleDistributionBean> = mAdapter.getBatchCheckedItems()) {
        // The checks run in order: the helper's own start check, then the permission, then the
        // empty selection.
        if (!SalesOrderBatchPrintHelper.ensureCanStart()) return
        if (!MpsUtils.hasPermissionCheck("appOrder_200012")) {
            ToastUtils.showToast("暂无此权限")
            return
        }
        if (orders.isEmpty()) {
            ToastUtils.showToast("请选择要打印的配货单")
            return
        }
        // The print method is looked up once, for the first order's store, and the whole batch
        // follows it.
        PrintMethodRouter.route(
            mContext, scopeProvider, rxManager, orders.first().storeId, BILL_TYPE, BILL_TYPE,
            onLoading = { show -> if (show) showLoadingDialog() else hideLoadingDialog() },
            onYunPrint = { list -> yunPrintDeviceList = list; prepareBatchYunPrint(orders) },
            onBluetoothPrint = { prepareBatchBluetoothPrint(orders) },
            onLocalPrint = { prepareBatchLocalPrint(orders) }
        )
    }

    /** 长图分享：本配货单的长图预览 */
    private fun openLongImageShare(item: SimpleDistributionBean) {
        // The full bean is stored under "simpleDistributionBean" before the preview is fetched; a
        // null ticket opens nothing.
        BigDataUtil.putBigData("simpleDistributionBean", item)
        LongImagePreviewShareHelper.fetchPreviewUrl(mContext, rxManager, scopeProvider, BILL_TYPE, item.storeId, item.tenantId, item.id,
            { show -> if (show) showLoadingDialog() else hideLoadingDialog() }) { ticket ->
            ticket?.let { LongImagePreviewShareHelper.openPreviewActivity(mContext, BILL_TYPE, it) }
        }
    }

    private fun prepareBatchBluetoothPrint(orders: List<SimpleDistributionBean>) {
        showLoadingDialog()
        // The loader stays on until the device callback runs; an empty device selection hides it
        // and stops.
        PrintWifiUtils.preparePrintDevice(mContext, scopeProvider, rxManager, BILL_TYPE, { _, _, selected ->
            val configs = SalesOrderBatchPrintHelper.deviceConfigsFromSelected(selected, BILL_TYPE)
            if (configs.isEmpty()) {
                hideLoadingDialog()
                ToastUtils.showToast("请选择打印设备")
            } else {
                submitBatchPrintTasks(orders, configs)
            }
        }, { hideLoadingDialog() })
    }

    /** 云盒模板：单模板直接打印，多模板弹选择（YunPrintTemplateChooser） */
    private fun prepareBatchYunPrint(orders: List<SimpleDistributionBean>) {
        // billType is always sent; the custom mode adds enable = true and calls a different
        // endpoint.
        val params = hashMapOf<String, Any>("billType" to BILL_TYPE)
        showLoadingDialog()
        @Suppress("UNCHECKED_CAST")
        val api = (if (Constants.useYunCustomPrintType) MyRetrofit.create.getYunCustomTemplateList(params.also { it["enable"] = true })
            else MyRetrofit.create.getYunOrderTemplates(params)) as Flowable<List<Any>>
        rxManager.subscribe(api.compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ templates ->
                hideLoadingDialog()
                val list = templates.map {
                    // Custom templates are converted: id is kept, name becomes templateName, and
                    // isDefault becomes isSelect, with null read as false.
                    it as? YunPrintTemplateData ?: (it as YunCustomPrintTemplateData).let { custom ->
                        YunPrintTemplateData().apply { id = custom.id; templateName = custom.name; isSelect = custom.isDefault ?: false }
                    }
                }
                when {
                    list.isEmpty() -> ToastUtils.showToast("暂无模板数据")
                    // A single template skips the chooser; a null id becomes "", which
                    // submitBatchPrintTasks rejects.
                    list.size == 1 -> prepareBatchYunPrintAfterTemplate(orders, list[0].id.orEmpty())
                    else -> SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext).setTitle("选择打印模版").setListData(list)
                        .setBtnTopListener(YunPrintTemplateChooser(this, orders)).show()
                }
            }) { error: Throwable ->
                hideLoadingDialog()
                ToastUtils.showToast(error.message ?: "获取打印模版失败")
            })
    }

    /** 模板选定后：宽票（自定义云盒）需选设备（单台直接用，多台弹窗，DeviceSelectionHandler 提交），否则以模板提交 */
    fun prepareBatchYunPrintAfterTemplate(orders: List<SimpleDistributionBean>, templateId: String) {
        // Without the custom type, no device is chosen: deviceId is null, the flag is false and
        // the name is "云盒".
        if (!Constants.useYunCustomPrintType) {
            submitBatchPrintTasks(orders, SalesOrderBatchPrintHelper.PrintConfig.Yun(templateId, null, false, BILL_TYPE, "云盒"))
            return
        }
        // The devices come from the last onYunPrint callback of PrintMethodRouter.
        val devices = yunPrintDeviceList
        if (devices.isNullOrEmpty()) {
            ToastUtils.showToast("暂无可用云盒设备")
            return
        }
        if (devices.size == 1) {
            submitWithDevice(orders, templateId, devices[0].id.orEmpty(), devices[0].printerName.orEmpty())
            return
        }
        // The Ref holder lets the loaders passed to the dialog reach the dialog created in the
        // same expression.
        val dialog = Ref.ObjectRef<ChoseYunPrinterListDialog?>()
        // A single order gets SelectDeviceDialogLoader; a batch gets SelectDeviceForBatchLoader.
        dialog.element = ChoseYunPrinterListDialog(mContext, DeviceSelectionHandler(orders, this, devices, templateId),
            if (orders.size == 1) SelectDeviceDialogLoader(dialog, orders[0], this) else SelectDeviceForBatchLoader(dialog, orders, this))
        dialog.element?.setListData(devices)?.setCancelable(false)?.show()
    }

    /** 设备已选定：组装宽票云盒打印配置并提交 */
    fun submitWithDevice(orders: List<SimpleDistributionBean>, templateId: String, deviceId: String, deviceName: String) {
        // A blank device name is shown as "云盒".
        submitBatchPrintTasks(orders, SalesOrderBatchPrintHelper.PrintConfig.Yun(templateId, deviceId, true, BILL_TYPE, deviceName.ifBlank { "云盒" }))
    }

    /** 本地打印：单模板直接提交，多模板弹选择（LocalPrintTemplateChooser） */
    private fun prepareBatchLocalPrint(orders: List<SimpleDistributionBean>) {
        showLoadingDialog()
        LocalPrintHelper.loadTemplatesForSelect(rxManager, scopeProvider, orders.first().storeId, BILL_TYPE, { templates ->
            hideLoadingDialog()
            when {
                templates.isEmpty() -> ToastUtils.showToast("暂无模板数据")
                // A null template id becomes "", which is then rejected as invalid.
                templates.size == 1 -> submitBatchPrintTasks(orders, SalesOrderBatchPrintHelper.PrintConfig.Local(templates[0].id.orEmpty(), BILL_TYPE))
                else -> SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext).setTitle("选择打印模版").setListData(templates)
                    .setBtnTopListener(LocalPrintTemplateChooser(this, orders)).show()
            }
        }, { error ->
            hideLoadingDialog()
            ToastUtils.showToast(error.message ?: "获取打印模版失败")
        })
    }

    /**
     * Single-config entry used by the choosers and handlers outside this class.
     */
    fun submitBatchPrintTasks(orders: List<SimpleDistributionBean>, config: SalesOrderBatchPrintHelper.PrintConfig) =
        submitBatchPrintTasks(orders, listOf(config))

    /** 提交批量打印（配货单，打印成功按配货单计打印次数），提交后退出操作态 */
    private fun submitBatchPrintTasks(orders: List<SimpleDistributionBean>, configs: List<SalesOrderBatchPrintHelper.PrintConfig>) {
        // Orders without an id are skipped, so there can be fewer tasks than orders.
        val tasks = orders.mapNotNull { order -> order.id?.let { SalesOrderBatchPrintHelper.OrderPrintTask(it, order.storeId, order.tenantId) } }
        // Any Local or Yun config with an empty templateId stops the whole submit, and batch mode
        // stays on.
        if (configs.any { it is SalesOrderBatchPrintHelper.PrintConfig.Local && it.templateId.isEmpty() } ||
            configs.any { it is SalesOrderBatchPrintHelper.PrintConfig.Yun && it.templateId.isEmpty() }) {
            ToastUtils.showToast("打印模版无效")
            return
        }
        // The loading callback is ignored once the fragment is no longer added.
        SalesOrderBatchPrintHelper.submit(mContext, scopeProvider, rxManager, tasks, configs, "配货单", PrintCountHelper.BillType.DISTRIBUTION) { show ->
            if (!isAdded) return@submit
            if (show) showLoadingDialog() else hideLoadingDialog()
        }
        // Leaves batch mode as soon as the tasks are handed off, not when printing ends.
        cancelOperateFromListHost()
    }

    fun getListData(page: Int) {
        // pageNo is set before the request, so load-more derives the next page from it.
        searchData.pageNo = page
        // The summary is reloaded only with the first page.
        if (page == 1) getSummary()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = true
        rxManager.subscribe(MyRetrofit.create.getDistributionList(searchData)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ data: ResultData<SimpleDistributionBean> ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
                val list = data.list ?: arrayListOf()
                // 跨页勾选保存在 checkedMap 中，新加载的行按它还原
                list.forEach { item -> item.isChecked = item.id?.let { mAdapter.checkedMap.containsKey(it) } == true }
                if (page == 1) {
                    // The empty view is set at each first-page load, before the new data.
                    mAdapter.setEmptyView(View.inflate(mContext, R.layout.mps_page_empty, null))
                    mAdapter.setNewData(list)
                } else {
                    mAdapter.addData(list)
                }
                // A full page of pageSize rows keeps load-more open; a shorter page ends it.
                if (list.size >= searchData.pageSize) mAdapter.loadMoreComplete() else mAdapter.loadMoreEnd()
                if (isOperating()) refreshOperateBottom()
            }) { error: Throwable ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
                // Steps back only if no later request has changed pageNo, so the next load-more
                // asks for the same page again.
                if (page > 1 && searchData.pageNo == page) searchData.pageNo = page - 1
                mAdapter.loadMoreComplete()
                ToastUtils.showToast(error.message)
            })
    }

    /** 汇总：按当前搜索与筛选的数量，及未出库、配货中、已出库的单数 */
    private fun getSummary() {
        rxManager.subscribe(MyRetrofit.create.getDistributionStatisticsData(searchData)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ value ->
                requireView().findViewById<TextView>(R.id.tv_top1).text = "数量 ${MpsUtils.changeValue(value.saleNum)}"
                // A missing count shows as 0.
                requireView().findViewById<TextView>(R.id.tv_top2).text = "未出库 ${value.notOutboundNum ?: 0}"
                requireView().findViewById<TextView>(R.id.tv_top3).text = "配货中 ${value.pickedNum ?: 0}"
                requireView().findViewById<TextView>(R.id.tv_top4).text = "已出库 ${value.outboundNum ?: 0}"
            }) { error: Throwable -> ToastUtils.showToast(error.message) })
    }

    /** 提交批量出库后取出库结果，退出操作态并刷新列表 */
    fun batchWarehouseOut(idList: List<String>) {
        showLoadingDialog()
        // Runs the submit and then the result fetch in sequence; if either fails, the error branch
        // runs and batch mode stays on.
        rxManager.subscribe(MyRetrofit.create.batchWarehouseOut(mapOf("ids" to idList))
            .flatMap { MyRetrofit.create.getBatchWarehouseOutResult() }
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ res: HttpPSResponse<BatchWarehouseOutResultBean> ->
                hideLoadingDialog()
                // Batch mode ends and the list reloads before the result is shown.
                cancelOperateFromListHost()
                getListData(1)
                showBatchWarehouseOutResult(res.data)
            }) { error: Throwable ->
                hideLoadingDialog()
                ToastUtils.showToast(error.message)
            })
    }

    private fun showBatchWarehouseOutResult(result: BatchWarehouseOutResultBean?) {
        // For example, two successes and one order short of stock gives "出库成功2单" and then a
        // "库存不足：" line listing that order number.
        val msg = StringBuilder("出库成功${result?.successOrderNos?.size ?: 0}单")
        if (!result?.lessStockOrderNos.isNullOrEmpty()) {
            msg.append("\n库存不足：").append(result?.lessStockOrderNos?.joinToString("、"))
        }
        if (!result?.failOrderNos.isNullOrEmpty()) {
            msg.append("\n出库失败：").append(result?.failOrderNos?.joinToString("、"))
        }
        // With no goods to restock, a plain dialog is shown; otherwise the restock dialog uses the
        // same message as its title.
        if (result?.goodsVOList.isNullOrEmpty()) {
            PSMsgDialog(mContext).setMsg(msg).setSingle("知道了").show()
        } else {
            showViewSupplyNumDialog(result!!, msg)
        }
    }

    /** 列出需补货商品；「下采购单」确认后把补货明细带去采购开单 */
    private fun showViewSupplyNumDialog(result: BatchWarehouseOutResultBean, msg: CharSequence) {
        val contentView = View.inflate(mContext, R.layout.dialog_distribution_view_supply_num, null)
        contentView.findViewById<TextView>(R.id.tv_title).text = msg
        val rvList = contentView.findViewById<RecyclerView>(R.id.rv_list)
        rvList.layoutManager = LinearLayoutManager(mContext)
        rvList.adapter = ViewSupplyNumAdapter().apply { setNewData(result.goodsVOList) }
        val dialog = CommonDialog.Builder(mContext).setContentView(contentView).setWindowOutsideAlpha(0.5f).create()
        viewSupplyNumDialog = dialog
        contentView.findViewById<View>(R.id.tv_cancel).setOnClickListener { dialog.dismiss() }
        // Confirming asks once more; the OK listener gets this fragment and the result.
        contentView.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            PSMsgDialog(mContext).setMsg("将需补货商品下采购单？")
                .setBtnOkListener(BatchDeleteConfirmListener(this, result))
                .show()
        }
        dialog.show()
    }

    /** 回到主页采购开单，带入补货明细（按采购成本价预设） */
    fun placePurchaseOrder(data: BatchWarehouseOutResultBean) {
        // Unlike the detail screen, this does not finish; the clone event is tagged with this
        // fragment's name.
        val products = data.detailDTOList ?: arrayListOf()
        products.forEach { prepareDistributionProductForPurchase(it) }
        JumpUtil.backToMain(true)
        publishPendingTakeOrderClone(
            EventSimpleOrderClone(SimpleOrderBean(orderDetailList = products), 2),
            "SimpleDistributionListFragment"
        )
    }

    companion object {
        /**
         * These values are the operateType numbers that switchOperateType accepts.
         */
        private const val OPERATE_TYPE_NONE = 0
        private const val OPERATE_TYPE_WAREHOUSE_OUT = 1
        private const val OPERATE_TYPE_DISTRIBUTION = 2
        private const val OPERATE_TYPE_PRINT = 3

        /** 配货单的打印单据类型 */
        private const val BILL_TYPE = PrintCountHelper.BILL_TYPE_DISTRIBUTION

        /**
         * 切换批量操作入口按钮的文案与颜色（操作中=取消 / 非操作=批量操作）。
         */
        fun updateOperateActionView(operateView: TextView?, isOperating: Boolean) {
            if (operateView == null) return
            operateView.text = if (isOperating) "取消" else "批量操作"
            operateView.setTextColor(
                UIUtils.getColor(
                    GlobalApplication.getContext(),
                    if (isOperating) R.color.color_333333 else R.color.colorPrimaryMps,
                ),
            )
        }
    }
}
