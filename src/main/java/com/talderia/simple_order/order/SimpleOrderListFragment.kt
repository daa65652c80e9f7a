/*
 * Shows a paged, filterable list of sales orders (personType 1) or purchase orders (personType 2),
 * with a totals bar, a normal browsing mode and two selection modes, export and batch print.
 * initData reads the arguments and the saved date range into searchData. initView builds the
 * filter dialog, adapter and listeners, then calls searchList, which resets pageNo and fetches
 * page 1 and, for the main list, the totals. curOperateType decides which adapter selection maps
 * are used and what the bottom button does. Single and batch printing both start in
 * PrintMethodRouter; after a print, only the affected row is fetched again by id through
 * requestOrderData.
 */
package com.talderia.simple_order.order

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.synerel.dw.bluetoothprinterlib.PrintCountHelper
import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.DelayRefreshBean
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.OrderListValueBean
import com.talderia.core.data.ResultData
import com.talderia.core.data.ShareBillChangedEvent
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunCustomPrintTemplateData
import com.talderia.core.data.YunPrintData
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.dialog.SimpleListChoseWithSureDialog
import com.talderia.core.filter.BaseFilterDataBean
import com.talderia.core.filter.BaseFilterListDialog
import com.talderia.core.filter.BaseFilterMultipleItem
import com.talderia.core.filter.MultiPickerView
import com.talderia.core.utils.DeepCopyUtils
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SearchUtil
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.talderia.simple_order.data.SimpleOrderListSearch
import com.talderia.simple_order.export.ExportParamBuilder
import com.talderia.simple_order.export.ExportTaskHelper
import com.talderia.simple_order.export.OrderExportDialog
import com.talderia.simple_order.view.SimpleOrderPricePopWin
import com.uber.autodispose.AutoDispose
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * isOperating reports true in both export and batch-print modes. mAdapter is created only in
 * initAdapter, so every method that reads it assumes initView has already run.
 */
class SimpleOrderListFragment : BaseFragment(), OperateStatusListener {
    /**
     * Built by setFilterData on the first call and reused after that. initView calls setTimeText
     * and showAngleMark only when it is non-null, and its own earlier setFilterData call ensures
     * it is.
     */
    var dialog: BaseFilterListDialog? = null
    private lateinit var mAdapter: SimpleOrderListAdapter
    /**
     * Shared request form holding the filters, search text and paging fields. requestOrderData and
     * reserveOrderStatic send this same object, so a filter change affects both the list and the
     * totals. Single-row refreshes send a deep copy instead.
     */
    var searchData = SimpleOrderListSearch()
    /**
     * Page currently requested. searchList resets it to 1, load-more raises it before requesting,
     * and a failed load-more lowers it again so the next scroll retries the same page.
     */
    var pageNo = 1
    /**
     * Holds one of the OPERATE_TYPE_* constants. switchOperateType is the normal way to change it,
     * and initView forces it back to OPERATE_TYPE_NONE.
     */
    private var curOperateType = OPERATE_TYPE_NONE
    /**
     * Remembers the last toolbar button passed to switchOperateType. Later calls that pass null,
     * such as syncExportToolbar and submitBatchPrintTasks, can still update its text and colour.
     */
    private var exportActionView: TextView? = null




    /**
     * Options for the settlement-method filter group "8816". Index 0 is the "全部" entry added by
     * initSettlementMethodFilterData, and options returned by the server come after it.
     */
    private val dataSettlementMethod: MutableList<BaseFilterDataBean> = ArrayList()
    /**
     * Date-range picker created on the first initDatePicker call and reused after that. Its
     * callback writes straight into searchData and the filter dialog.
     */
    private var pick: MultiPickerView? = null

    /**
     * 销售订单/采购单 区分[1销售订单 2采购单]
     */

    var personType: Int = 1

    /**
     * Receives progress for every running batch print and keeps only items whose documentName
     * equals batchPrintDocumentName, so a sales list never shows purchase progress. It returns
     * early once the fragment is detached or has no view, because requireView would throw then.
     */
    private val batchPrintProgressListener = SalesOrderBatchPrintHelper.ProgressListener { items ->
        if (!isAdded || view == null) return@ProgressListener
        val listItems = items.filter { it.documentName == batchPrintDocumentName() }
        BatchPrintProgressBanner.render(requireView().findViewById(R.id.ll_batch_print_progress), listItems)
    }

    /**
     * Called once per order the batch helper reports as printed. refreshBatchPrintedOrder then
     * updates and re-fetches that row.
     */
    private val batchPrintOrderPrintedListener = SalesOrderBatchPrintHelper.OrderPrintedListener { orderId ->
        refreshBatchPrintedOrder(orderId)
    }

    /**
     * 云打印设备列表
     */
    private var yunPrintDeviceList: List<YunPrintData>? = null
    /**
     * 合计数量箭头的pop弹框
     */
    var pricePopWin: SimpleOrderPricePopWin? = null
    /**
     * These accessors expose the popup offsets used by showLastPricePopAnchor, so a host can
     * change them before the popup is shown.
     */
    fun getSize80(): Int {
        return size80
    }

    fun setSize80(size80: Int) {
        this.size80 = size80
    }

    fun getSize60(): Int {
        return size60
    }

    fun setSize60(size60: Int) {
        this.size60 = size60
    }

    /**
     * Pixel offsets for the totals popup: size80 lifts it above the iv_tips icon and size60 shifts
     * it left. Both are converted from dp with the application context when the fragment is
     * constructed.
     */
    private var size80 = UIUtils.dip2px(GlobalApplication.getContext(), 80)
    private var size60 = UIUtils.dip2px(GlobalApplication.getContext(), 60)

    /**
     * ----------  延迟刷新，有时候你从详情页点进去经常对单据进行操作，打印，编辑，取消等
     * 一对多的情况，能精确刷新最好，不能精确刷新，新增删除还是刷新全部
     */
    val delayRefreshBean = DelayRefreshBean()

    /**
     * Read from the arguments in initData. With "0" the list is unrestricted and may show the
     * bottom totals bar. Any other value restricts it to one customer or supplier and hides that
     * bar, and searchList then skips the totals request unless export mode is on.
     */
    var type: String = "0"


    override fun getLayoutId(): Int {
        return R.layout.fragment_simple_order_list
    }

    /**
     * Marks the view as ready and runs the callback registered through setOnFragmentViewCreated. A
     * callback registered after this point is not run here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isFragmentViewCreated = true
        onFragmentViewCreated?.invoke()
    }


    /**
     * Uses requireView to show or hide ll_bottom, so it must run after the view exists.
     */
    override fun initData() {
        super.initData()
        type = arguments?.getString("type") ?: "0"
        personType = arguments?.getInt("personType", 1) ?: 1
        // Each list type starts with a preset status filter. The main list (type "0") shows
        // ll_bottom only when the permission check passes. A list opened for one customer or
        // supplier copies that id from the arguments into searchData and always hides the bar.
        if (personType == 1) {
            searchData.orderStatus = "4"
            if (type == "0") {
                if (MpsUtils.hasPermissionCheck("appOrder_200003")) {
                requireView(). findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.VISIBLE
                } else {
                requireView(). findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
                }
            } else {
                searchData.customerId = arguments?.getString("customerId")
                requireView(). findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
            }
        } else if (personType == 2) {
            searchData.purchaseStatus = "3"
            if (type == "0") {
                if (MpsUtils.hasPermissionCheck("appPurchase_600003")) {
                requireView(). findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.VISIBLE
                } else {
                requireView(). findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
                }
            } else {
                searchData.supplierId = arguments?.getString("supplierId")
                requireView(). findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
            }
        }



        // 上次筛选的开单时间  销售历史单列表   采购历史单列表
        val type: String = if (personType == 2) {
            Constants.PICKER_FILTER_DATETIME_FOR_PURCHASE_HISTORY_ORDER_LIST_KEY
        } else {
            Constants.PICKER_FILTER_DATETIME_FOR_SALES_HISTORY_ORDER_LIST_KEY
        }
        // The local type shadows the field and holds the storage key of the last chosen date range
        // for this list type. The saved range is copied into searchData, and a start earlier than
        // the list's configured earliest date is replaced by that earliest date. An empty saved
        // start skips the check and is stored as it is, and the end is never adjusted.
        MultiPickerView.getPickerFilterDatetime(type) { startDatetime: String, endDatetime: String ->
            var startDatetime = startDatetime
            if (startDatetime.length > 0) {
                // 限制开单时间
                val startListConfigTime = MpsUtils.getListConfigTime(if (personType == 1) "simpleOrderList" else "simplePurchaseList")
                val startListConfigTimeCheck = TimeUtils.string2Millis(startDatetime, "yyyy-MM-dd")
                val startListConfig = TimeUtils.string2Millis(startListConfigTime, "yyyy-MM-dd")
                if (startListConfigTimeCheck < startListConfig) {
                    //设置的开单时间早于列表设置的最早开单时间
                    startDatetime = startListConfigTime
                }
            }
            searchData.startTime = startDatetime
            searchData.endTime = endDatetime
        }



    }

    /**
     * Column layout depends on whether money columns are shown. A purchase list without cost-price
     * power shows 3 cells in 2 groups and hides columns 3 and 4. Any other case shows 5 cells in 4
     * groups.
     */
    override fun initView(view: View) {
        super.initView(view)
        // 采购单无成本价权限时不展示金额列
        val isShowTotalMoney = personType != 2 || MpsUtils.hasCostPricePower()
        var cellCount = 3
        var groupCount = 2
        if (isShowTotalMoney) {
            //展示全部列
            cellCount = 5
            groupCount = 4
            requireView(). findViewById<LinearLayout>(R.id.ll_top3).visibility = View.VISIBLE
            requireView(). findViewById<LinearLayout>(R.id.ll_top4).visibility = View.VISIBLE
            requireView(). findViewById<View>(R.id.v_bottom_divider3).visibility = View.VISIBLE
            requireView(). findViewById<View>(R.id.v_bottom_divider4).visibility = View.VISIBLE
        } else {
            requireView(). findViewById<LinearLayout>(R.id.ll_top3).visibility = View.GONE
            requireView(). findViewById<LinearLayout>(R.id.ll_top4).visibility = View.GONE
            requireView(). findViewById<View>(R.id.v_bottom_divider3).visibility = View.GONE
            requireView(). findViewById<View>(R.id.v_bottom_divider4).visibility = View.GONE
        }
        requireView(). findViewById<TextView>(R.id.tv_top1).gravity = Gravity.CENTER
        requireView(). findViewById<TextView>(R.id.tv_bottom1).gravity = Gravity.CENTER
        val ll = requireView(). findViewById<LinearLayout>(R.id.ll_sale_refund_text_group)
        val ll_params = ll.layoutParams
        val ll_params_lp =if (ll_params is LinearLayout.LayoutParams) ll_params else null
        // When all columns are shown, the text group takes the remaining width through weight 1
        // with width 0. With only two columns it wraps its content and has no weight, so it does
        // not stretch across the gap left by the hidden columns.
        ll_params_lp?.let { ll_params_lp ->
            if (isShowTotalMoney) {
                //展示全部列，占满
                ll_params_lp.width = 0
                ll_params_lp.weight = 1f
            } else {
                //只展示前两列，宽度自适应，不用 weight
                ll_params_lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                ll_params_lp.weight = 0f
            }
            requireView(). findViewById<LinearLayout>(R.id.ll_sale_refund_text_group).layoutParams = ll_params_lp
        }
        // Example at density 3 on a 1080px-wide screen with 5 cells: dip2px(10) is 30, so avgWidth
        // = (1080 - 150) / 4 = 232. firstColTextMaxPx = 232 - 42 - 18 = 172. coerceAtLeast(1)
        // keeps the width positive on very narrow screens.
        val avgWidth = (UIUtils.getScreenWidth(mContext) - UIUtils.dip2px(mContext, 10) * cellCount) / groupCount
        firstColTextMaxPx = (avgWidth - UIUtils.dip2px(mContext, 14f) - UIUtils.dip2px(
            mContext, 6f
        )).coerceAtLeast(1)
        requireView(). findViewById<TextView>(R.id.tv_top1).maxWidth = firstColTextMaxPx
        requireView(). findViewById<TextView>(R.id.tv_bottom1).maxWidth = firstColTextMaxPx
        requireView(). findViewById<TextView>(R.id.tv_top2).maxWidth = avgWidth
        requireView(). findViewById<TextView>(R.id.tv_top3).maxWidth = avgWidth
        requireView(). findViewById<TextView>(R.id.tv_top4).maxWidth = avgWidth
        // The last bottom label reads "实付" for purchases and "已收" for sales, matching what tv_top4
        // shows once the totals arrive.
        requireView(). findViewById<TextView>(R.id.tv_bottom4).text = if (personType == 2) "实付" else "已收"
        // The pay-type request is asynchronous. If it finishes before the dialog exists,
        // dataSettlementMethod already holds the options when setFilterData builds the dialog. If
        // it finishes after, the success handler replaces the dialog's "8816" group.
        requestSettleWayFilterData()
        setFilterData()
        // initAdapter must run before searchList, the listeners below and resetOperate, because
        // each of them reads mAdapter.
        initAdapter()
        initEventBus()
        val searchUtil = SearchUtil()
        // Each search callback stores the typed text in searchData and restarts the list from page
        // 1. Totals are reloaded as well under the same conditions as any other search.
        searchUtil.addTextChange(
            requireActivity() as Activity?,
            requireView(). findViewById<EditText>(R.id.et_search),
            requireView(). findViewById<ImageView>(R.id.action_clean),
            object : SearchUtil.SearchBack {
                override fun onSearchBack(editData: String) {
                    searchData.searchParam = editData
                    searchList()
                }
            })
        requireView(). findViewById<TextView>(R.id.tv_filter).setOnClickListener { v: View? -> showDialog() }
        // Shows the date range loaded in initData on the newly built filter dialog, and its angle
        // mark, without treating it as a reset.
        if (dialog!=null)dialog!!.setTimeText(searchData.startTime, searchData.endTime, false)
        if (dialog!=null)dialog!!.showAngleMark()
        searchList()
        requireView(). findViewById<SwipeRefreshLayout>(R.id.swiper).setOnRefreshListener { searchList() }
        requireView(). findViewById<LinearLayout>(R.id.ll_num).setOnClickListener { v: View? -> showLastPricePop() }
        val llExportAllChecked = requireView(). findViewById<LinearLayout>(R.id.ll_export_all_checked)
        ViewUtil.expandTouchArea(llExportAllChecked, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        // One control, two meanings. In batch print it toggles "本页全选" for loaded rows only and is
        // ignored while disabled (no selectable rows). In export it toggles selection of every
        // matching order across all pages.
        llExportAllChecked.setOnClickListener { v: View? ->
            if (curOperateType == OPERATE_TYPE_BATCH_PRINT) {
                if (!llExportAllChecked.isEnabled) return@setOnClickListener
                toggleBatchPrintPageSelectAll()
            } else {
                toggleExportSelectAll()
            }
        }
        // The bottom button checks that at least one order is selected for the current mode. It
        // then either starts the batch-print flow or opens the export-way dialog, whose choice is
        // passed to submitOrderExport.
        requireView(). findViewById<TextView>(R.id.tv_order_export).setOnClickListener {
            if (curOperateType == OPERATE_TYPE_BATCH_PRINT) {
                if (getSelectedQuantity() <= 0) {
                    ToastUtils.showToast("请选择要打印的订单")
                    return@setOnClickListener
                }
                startBatchPrintFlow()
            } else {
                if (getSelectedQuantity() <= 0) {
                    ToastUtils.showToast("请选择要导出的订单")
                    return@setOnClickListener
                }
                OrderExportDialog(requireContext()).showDialog { exportWayType -> submitOrderExport(exportWayType) }
            }
        }
        // Ends setup in normal mode: search enabled, every selection map cleared and the export
        // bar hidden. The batch-print listeners are registered last so the banner immediately
        // reflects any print already running.
        curOperateType = OPERATE_TYPE_NONE
        setSearchBarEnabled(true)
        resetOperate()
        bindBatchPrintProgressListener()
    }

    /**
     * Registers both listeners with the batch print helper and draws the banner once from its
     * current progress. onDestroyView removes the same listeners, so each view has one
     * registration.
     */
    private fun bindBatchPrintProgressListener() {
        SalesOrderBatchPrintHelper.addProgressListener(batchPrintProgressListener)
        SalesOrderBatchPrintHelper.addOrderPrintedListener(batchPrintOrderPrintedListener)
        syncBatchPrintProgressBanner()
    }

    /**
     * Raises the row's printTimes locally for immediate feedback, then re-fetches that order so
     * server data overwrites it. Callbacks are ignored while a different document type is running;
     * with no running document (null) the row is still updated. Example: a row at index 3 with
     * printTimes null shows 1, and requestOrderData(orderId) later replaces index 3.
     */
    private fun refreshBatchPrintedOrder(orderId: String) {
        if (!isAdded || view == null) return
        if (SalesOrderBatchPrintHelper.runningDocumentName() != batchPrintDocumentName() &&
            SalesOrderBatchPrintHelper.runningDocumentName() != null
        ) {
            return
        }
        val rowIndex = mAdapter.getData().indexOfFirst { it.id == orderId }
        if (rowIndex < 0) return
        val item = mAdapter.getData()[rowIndex]
        item.printTimes = (item.printTimes ?: 0) + 1
        mAdapter.notifyItemChanged(rowIndex)
        delayRefreshBean.chosePosition = rowIndex
        delayRefreshBean.selectId = orderId
        requestOrderData(orderId)
    }

    /**
     * Draws the banner from the helper's current progress list, filtered to this document type.
     * onResume calls it so progress that changed while the fragment was paused is shown again.
     */
    private fun syncBatchPrintProgressBanner() {
        if (!isAdded || view == null) return
        val progressItems = SalesOrderBatchPrintHelper.progressItems
        val listItems = progressItems.filter { it.documentName == batchPrintDocumentName()}
        BatchPrintProgressBanner.render(requireView().findViewById(R.id.ll_batch_print_progress), listItems)
    }

    /**
     * This text is both the filter key for progress items and the documentName passed to
     * SalesOrderBatchPrintHelper.submit. The two must match for this list to see its own progress.
     */
    private fun batchPrintDocumentName(): String =
        if (personType == 2) "采购单"
        else "销售单"


    private fun batchPrintCountBillType(): PrintCountHelper.BillType =
        if (personType == 2) PrintCountHelper.BillType.PURCHASE
        else PrintCountHelper.BillType.SALE_ORDER

    /**
     * Export select-all covers every matching order, not just loaded rows. Turning it on clears
     * the exclusion map and checks loaded rows that pass canBatchOperation; turning it off clears
     * the explicit map. The search bar is disabled while it is on, because submitOrderExport then
     * relies on the current searchData to define "all".
     */
    private fun toggleExportSelectAll() {
        mAdapter.isExportAllChecked = !mAdapter.isExportAllChecked
        if (mAdapter.isExportAllChecked) {
            mAdapter.exportUncheckedMap.clear()
            for (item in mAdapter.getData()) item.isChecked = canBatchOperation(item)
            setSearchBarEnabled(false)
        } else {
            mAdapter.exportCheckedMap.clear()
            for (item in mAdapter.getData()) item.isChecked = false
            setSearchBarEnabled(true)
        }
        mAdapter.notifyDataSetChanged()
        val iv = requireView(). findViewById<ImageView>(R.id.iv_export_all_checked)
        iv.setImageResource(if (mAdapter.isExportAllChecked) R.mipmap.ic_checked_blue else R.mipmap.ic_unchecked_blue)
        refreshBottomNum()
    }

    /**
     * Rows without an id can never be batch-selected. Purchase rows with purchaseStatus "4" and
     * sales rows with orderStatus "5" are excluded, and any other status is allowed.
     */
    fun canBatchOperation(itemData: SimpleOrderBean): Boolean {
        if (itemData.id.isNullOrEmpty()) return false
        val forbid =if (personType == 2) "4" == itemData.purchaseStatus else "5" == itemData.orderStatus
        return !forbid
    }

    /** 本页全选 / 取消本页全选 */
    private fun toggleBatchPrintPageSelectAll() {
        val selectable = mAdapter.getSelectableBatchItems()
        if (selectable.isEmpty()) return
        if (!mAdapter.isPageAllChecked) {
            mAdapter.selectAllSelectableOnPage()
        } else {
            mAdapter.unselectAllOnPage()
        }
        mAdapter.notifyDataSetChanged()
        syncBatchPrintPageSelectAllState()
        refreshBottomNum()
    }

    /** 同步本页全选框状态；本页无可选项时禁用，视为未选中 */
    private fun syncBatchPrintPageSelectAllState() {
        if (!isAdded || view == null) return
        if (curOperateType != OPERATE_TYPE_BATCH_PRINT) {
            requireView(). findViewById<LinearLayout>(R.id.ll_export_all_checked).isEnabled = true
            requireView(). findViewById<LinearLayout>(R.id.ll_export_all_checked).alpha = 1f
            return
        }
        val selectable = mAdapter.getData().filter {
            SimpleOrderListAdapter.isBatchPrintSelectable(it, personType)
        }
        val hasSelectable = selectable.isNotEmpty()
        requireView(). findViewById<LinearLayout>(R.id.ll_export_all_checked).isEnabled = hasSelectable
        requireView(). findViewById<LinearLayout>(R.id.ll_export_all_checked).alpha = if (hasSelectable) 1f else 0.4f
        val pageAllChecked = hasSelectable && selectable.all { it.isChecked == true }
        mAdapter.isPageAllChecked = pageAllChecked
        requireView(). findViewById<ImageView>(R.id.iv_export_all_checked).setImageResource(
            if (pageAllChecked) R.mipmap.ic_checked_blue else R.mipmap.ic_unchecked_blue
        )
    }

    /**
     * The search hint names customers for sales and suppliers for purchases, matching the fields
     * searchData.searchParam is applied to.
     */
    override fun initTitle() {
        super.initTitle()
        if (personType == 1) {
            requireView(). findViewById<EditText>(R.id.et_search).hint = "品名/货号/客户/店员/单号/备注"
        } else if (personType == 2) {
            requireView(). findViewById<EditText>(R.id.et_search).hint = "品名/货号/供应商/店员/单号/备注"
        }
        requireView(). findViewById<TextView>(R.id.tv_filter).visibility = View.VISIBLE
    }

    /** 提交订单导出任务 */
    internal fun submitOrderExport(exportWayType: Int) {
        // Passes both selection styles to the builder: the all-checked flag with the ids to
        // exclude, or the explicitly checked ids, together with searchData for the filters. The
        // builder returns the bill type and params, and ExportTaskHelper submits them with the
        // loading dialog shown for the duration.
        val (billType, params) = ExportParamBuilder.buildOrderExportParam(
            personType,
            exportWayType,
            searchData,
            mAdapter.isExportAllChecked,
            mAdapter.exportUncheckedMap.map { it.key },
            mAdapter.exportCheckedMap.map { it.key }
        )
        ExportTaskHelper.submit(
            requireActivity() as BaseActivity,
            rxManager,
            scopeProvider,
            billType,
            params,
            onStart = { showLoadingDialog() },
            onComplete = { hideLoadingDialog() }
        )
    }

    /** 重置操作模式相关状态（全选、勾选映射） */
    private fun resetOperate() {
        // Clears all three selection maps and every loaded row's isChecked, and turns both adapter
        // modes off, so the next mode starts empty. It does not change curOperateType or
        // ll_bottom; callers set those.
        mAdapter.exportUncheckedMap.clear()
        mAdapter.exportCheckedMap.clear()
        mAdapter.batchPrintCheckedMap.clear()
        for (item in mAdapter.getData()) item.isChecked = false
        mAdapter.isExportAllChecked = false
        mAdapter.isPageAllChecked = false
        mAdapter.isExport = false
        mAdapter.isBatchPrint = false
        mAdapter.notifyDataSetChanged()
        requireView(). findViewById<ImageView>(R.id.iv_export_all_checked).setImageResource(R.mipmap.ic_unchecked_blue)
        requireView(). findViewById<TextView>(R.id.tv_export_all_checked).text = "全选"
        requireView(). findViewById<LinearLayout>(R.id.ll_export_all_checked).isEnabled = true
        requireView(). findViewById<LinearLayout>(R.id.ll_export_all_checked).alpha = 1f
        requireView(). findViewById<LinearLayout>(R.id.ll_export_bottom).visibility = View.GONE
    }

    /** 刷新底部按钮上的已选数量 */
    private fun refreshBottomNum() {
        // Does nothing outside a selection mode, so the button text is only rewritten while it is
        // visible.
        if (!mAdapter.isOperating) return
        val num = getSelectedQuantity()
        if (curOperateType == OPERATE_TYPE_BATCH_PRINT) {
            requireView(). findViewById<TextView>(R.id.tv_order_export).text = if (num > 0) "批量打印：$num" else "批量打印"
        } else {
            requireView(). findViewById<TextView>(R.id.tv_order_export).text = if (num > 0) "订单导出：$num" else "订单导出"
        }
    }

    /** 当前操作模式下已选中的单据数量 */
    private fun getSelectedQuantity(): Int =
        if (curOperateType == OPERATE_TYPE_BATCH_PRINT) {
            // In export all-checked mode the count is the server total minus the exclusions.
            // Example: listTotalSize 57 with 3 rows unticked gives 54. listTotalSize comes from
            // reserveOrderStaticSuccess, so the count follows the last totals response.
            mAdapter.getBatchCheckedCount()
        } else if (mAdapter.isExportAllChecked) {
            listTotalSize - mAdapter.exportUncheckedMap.size
        } else {
            mAdapter.exportCheckedMap.size
        }

    private fun getExportQuantity(): Int = getSelectedQuantity()

    /**
     * 还原选中状态
     */
    private fun restoreTheCheckedState(dataList: List<SimpleOrderBean>? = null) {
        // Runs on each batch of fetched rows before they reach the adapter, so selection survives
        // paging and refresh. In batch print the map decides: rows that are no longer selectable
        // leave the map, and rows still selected have their map entry replaced by the fresh
        // object. In export all-checked mode a row is checked unless it is excluded, and rows
        // without an id count as checked. Otherwise only ids in exportCheckedMap are checked.
        if (mAdapter.isBatchPrint) {
            if (dataList != null) {
                for (item: SimpleOrderBean in dataList) {
                    if (!SimpleOrderListAdapter.isBatchPrintSelectable(item, personType)) {
                        item.isChecked = false
                        item.id?.let { mAdapter.batchPrintCheckedMap.remove(it) }
                    } else {
                        val id = item.id
                        item.isChecked = !id.isNullOrEmpty() && mAdapter.batchPrintCheckedMap[id] != null
                        if (item.isChecked == true) mAdapter.batchPrintCheckedMap[item.id!!] = item
                    }
                }
            }
        } else if (mAdapter.isExport) {
            if (mAdapter.isExportAllChecked) {
                if (dataList != null) {
                    for (item: SimpleOrderBean in dataList) {
                        val id = item.id
                        item.isChecked = id.isNullOrEmpty() || mAdapter.exportUncheckedMap[id] == null
                    }
                }
            } else {
                if (dataList != null) {
                    for (i: SimpleOrderBean in dataList) {
                        val id = i.id
                        i.isChecked = !id.isNullOrEmpty() && mAdapter.exportCheckedMap[id] != null
                    }
                }
            }
        }
    }

    /**
     * Lets a host check whether onViewCreated has already run before it touches views through this
     * fragment.
     */
    fun isFragmentViewCreated(): Boolean {
        return isFragmentViewCreated
    }

    fun setFragmentViewCreated(isFragmentViewCreated: Boolean) {
        this.isFragmentViewCreated = isFragmentViewCreated
    }

    /**
     * Returns while totals have not loaded or the popup is already open. Otherwise it builds a new
     * popup whose close callback dismisses it, and fills it with the sale or purchase minimum-unit
     * count and the absolute refund count. Showing is posted to iv_tips so its height is known
     * after layout.
     */
    private fun showLastPricePop() {
        if (orderValue == null) return
        if (pricePopWin?.isShowing == true) return
        pricePopWin = SimpleOrderPricePopWin(mContext) { pricePopWin?.dismiss() }
        pricePopWin!!.setViewBgRight(true)
        if (personType == 1) {
            if (pricePopWin != null) {
                pricePopWin!!.setOrderSaleData(
                    MpsUtils.changeValue(orderValue?.minUnitSaleNum),
                    MpsUtils.abs(orderValue?.minUnitRefundNum),
                    personType = personType
                )
            }
        } else if (personType == 2) {
            if (pricePopWin != null) {
                pricePopWin!!.setOrderSaleData(
                    MpsUtils.changeValue(orderValue?.minUnitPurchaseNum),
                    MpsUtils.abs(orderValue?.minUnitRefundNum),
                    personType = personType
                )
            }
        }

        requireView(). findViewById<ImageView>(R.id.iv_tips).post { showLastPricePopAnchor() }
    }

    /**
     * Example at density 3 with a 48px icon: offY = -(48 + 240) = -288, so the popup opens above
     * the icon and 180px to its left.
     */
    private fun showLastPricePopAnchor() {
        //xoff 向左偏移对齐图标，yoff 向上展示
        val offY = -(requireView(). findViewById<ImageView>(R.id.iv_tips).height + size80)
        if (pricePopWin != null) {
            pricePopWin!!.showAsDropDown(
                requireView(). findViewById<ImageView>(R.id.iv_tips),
                -size60,
                offY
            )
        }
    }

    private fun setFilterData() {

            // Built only once. The settlement list is seeded with "全部" first so the custom group
            // has at least one option. The apply block picks the sales or purchase status group
            // according to the list type.
            if (dialog == null) {
                // 结算方式
                initSettlementMethodFilterData()

                dialog = BaseFilterListDialog(requireActivity()).initDialog().showTimeSelect(
                    timeTitle = "开单日期"
                ).setBottomLeftText("清空")
                    .setAngleMark(requireView(). findViewById<TextView>(R.id.tv_filter_num)).apply {
                        if (this@SimpleOrderListFragment.personType == 1) {
                            this.setOrderStatusSimple()
                        } else if (this@SimpleOrderListFragment.personType == 2) {
                            this.setPurchaseOrderStatusSimple()
                        }
                    }.setSettlementStatus().setBalance().setBillHx().setPrintStatus()
                    .setShareStatus().setEdit()
                    .setCustomize("结算方式", "8816", dataSettlementMethod)
                    .setItemClick(object : BaseFilterListDialog.FilterDialogCallback {
                        // Each returned bean carries a group code in parentId and a value in
                        // childId. "8817" and "9386" turn an empty value into null. "8836" becomes
                        // an Int, or null when the value is not numeric. Both list types share the
                        // codes except "8812", which sets orderStatus or purchaseStatus.
                        override fun getFilter(
                            startTime: String,
                            endTime: String,
                            backList: MutableList<BaseFilterDataBean>
                        ) {
                            searchData.startTime = startTime
                            searchData.endTime = endTime
                            for (
                                    filterBean: BaseFilterDataBean in backList
                            ) {
                                if (personType == 1) {
                                    when (filterBean.parentId) {
                                        "8812" -> searchData.orderStatus = filterBean.childId  //订单状态
                                        "8814" -> searchData.orderBalance = filterBean.childId  //结余状态
                                        "8815" -> searchData.settleStatus = filterBean.childId  //结算状态
                                        "8816" -> searchData.settleWayId = filterBean.childId  //结算方式
                                        "8817" -> searchData.edit = if (filterBean.childId.isNullOrEmpty()) null else filterBean.childId  //是否编辑
                                        "8836" -> searchData.hasHxRecord = filterBean.childId!!.toIntOrNull()  //单据核销
                                        "9345" -> searchData.employeeId = filterBean.childId  //店员
                                        "9359" -> searchData.printFlag = filterBean.childId  //打印状态
                                        "9386" -> searchData.share = if (filterBean.childId.isNullOrEmpty()) null else filterBean.childId  //分享状态
                                    }
                                } else if (personType == 2) {
                                    when (filterBean.parentId) {
                                        "8812" -> searchData.purchaseStatus = filterBean.childId  //采购状态
                                        "8814" -> searchData.orderBalance = filterBean.childId  //结余状态
                                        "8815" -> searchData.settleStatus = filterBean.childId  //结算状态
                                        "8816" -> searchData.settleWayId = filterBean.childId  //结算方式
                                        "8817" -> searchData.edit = if (filterBean.childId.isNullOrEmpty()) null else filterBean.childId  //是否编辑
                                        "8836" -> searchData.hasHxRecord = filterBean.childId!!.toIntOrNull()  //单据核销
                                        "9345" -> searchData.employeeId = filterBean.childId  //店员
                                        "9359" -> searchData.printFlag = filterBean.childId  //打印状态
                                        "9386" -> searchData.share = if (filterBean.childId.isNullOrEmpty()) null else filterBean.childId  //分享状态
                                    }
                                }
                            }
                            // Reloads with the new filters, then saves the chosen dates under the
                            // same key initData reads, so the next opening starts with this range.
                            searchList()

                            MultiPickerView.savePickerFilterDatetime(
                                if (personType == 2) Constants.PICKER_FILTER_DATETIME_FOR_PURCHASE_HISTORY_ORDER_LIST_KEY else Constants.PICKER_FILTER_DATETIME_FOR_SALES_HISTORY_ORDER_LIST_KEY,
                                startTime,
                                endTime
                            )
                        }

                        // Opens the date picker preset to the range currently shown in the filter
                        // dialog.
                        override fun selectTime(startTime: String?, endTime: String?) {
                            initDatePicker(startTime, endTime)
                        }
                    })

        }

    }

    /**
     * Adds the "全部" entry only when the list is empty, so it is added once and always sits at
     * index 0.
     */
    private fun initSettlementMethodFilterData() {
        if (dataSettlementMethod.isEmpty()) {
            dataSettlementMethod.add(BaseFilterDataBean(0, "全部", "8816", "", true))
        }
    }

    private fun requestSettleWayFilterData() {
        // Loads the store's pay types for the settlement-method filter. A failure only shows a
        // toast and leaves the "全部" option in place.
        rxManager.subscribe(MyRetrofit.create.getStorePayType().compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ payType: ArrayList<OrderChargeItem> -> requestSettleWayFilterDataSuccess(payType) })
        { throwable: Throwable -> ToastUtils.showToast(throwable.message) })
    }

    /**
     * Keeps index 0 and replaces everything after it, so repeated responses do not duplicate
     * options. New entries get ids 1 to n in server order; two pay types give 0 全部, 1 first, 2
     * second. An existing dialog gets a rebuilt "8816" group.
     */
    private fun requestSettleWayFilterDataSuccess(payType: ArrayList<OrderChargeItem>) {
        initSettlementMethodFilterData()

        dataSettlementMethod.subList(1, dataSettlementMethod.size).clear()
        payType.forEachIndexed { index, item ->
            dataSettlementMethod.add(
                BaseFilterDataBean(
                    (index + 1), item.settleWayName, "8816",
                    item.settleWayId
                )
            )
        }

        if (dialog != null)
            dialog!!.replaceData("8816", buildSettlementMethodFilterItems())
    }

    /**
     * Builds the dialog rows for the group: one header item of type 1 carrying the option count,
     * then one type-2 item per option, including "全部".
     */
    private fun buildSettlementMethodFilterItems(): MutableList<BaseFilterMultipleItem> {
        val filterData: MutableList<BaseFilterMultipleItem> = ArrayList<BaseFilterMultipleItem>()
        BaseFilterMultipleItem(
            1,
            dataSettlementMethod.size,
            BaseFilterDataBean("结算方式", "8816")
        ).also {
            filterData.add(it)
        }
        for (filterBean: BaseFilterDataBean in dataSettlementMethod) {
            BaseFilterMultipleItem(2, filterBean).also {
                filterData.add(it)
            }
        }
        return filterData
    }

    /**
     * 显示筛选弹框
     */
    fun showDialog() {
        // Ensures the dialog exists before showing it, in case initView's setFilterData was not
        // reached.
        setFilterData()
        if (dialog != null)
            dialog!!.showDialog()
    }

    /**
     * 显示时间筛选弹框
     */
    private fun initDatePicker(curStartTime: String?, curEndTime: String?) {
        // The earliest selectable date is the list's configured earliest date, the same bound
        // initData applies to the saved start. On later calls only the bottom mode and the preset
        // range are reset before showing.
        if (pick == null) {
            val listConfigTime =  MpsUtils.getListConfigTime(if (personType == 1) "simpleOrderList" else "simplePurchaseList")
            pick = MultiPickerView(
                requireActivity(), listConfigTime, TimeUtil.getThreeYearDay(3), "yyyy-MM-dd", object :
                    MultiPickerView.Callback {
                    override fun onTimeSelected(
                        startTime: String,
                        endTime: String
                    ) {
                        // A picked range updates searchData and the dialog's time text, reloads
                        // the list, and saves the range under this list type's key.
                        searchData.startTime = startTime
                        searchData.endTime = endTime
                        // 更新时间
                        dialog!!.setTimeText(startTime, endTime, false)
                        searchList()

                        MultiPickerView.savePickerFilterDatetime(
                            if (personType == 2) Constants.PICKER_FILTER_DATETIME_FOR_PURCHASE_HISTORY_ORDER_LIST_KEY else Constants.PICKER_FILTER_DATETIME_FOR_SALES_HISTORY_ORDER_LIST_KEY,
                            startTime,
                            endTime
                        )
                    }

                    fun onTimeReset() {
                        searchData.startTime = null
                        searchData.endTime = null
                        // 更新时间
                        dialog!!.setTimeText(null, null, true)
                        searchList()
                    }
                })
        }
        pick!!.setBottomTWM(1)
        pick!!.setSelectedDate(curStartTime, curEndTime)
        pick!!.show()
    }


    private fun initAdapter() {
        mAdapter = SimpleOrderListAdapter(personType)
        // The item animator is removed so notifyItemChanged and setData replace rows without a
        // change animation.
        requireView(). findViewById<RecyclerView>(R.id.rv_list).itemAnimator = null
        requireView(). findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        mAdapter.setEmptyView(View.inflate(mContext, R.layout.mps_page_empty, null))
        requireView(). findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        // pageNo is raised before the request. requestOrderData's error handler lowers it again if
        // the page fails.
        mAdapter.setOnLoadMoreListener({
            pageNo++
            requestOrderData(null)
        }, requireView(). findViewById(R.id.rv_list))
        requireView(). findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(object : RecyclerView.ItemDecoration() {})
        mAdapter.setOnItemClickListener { adapter, view, position ->
            onItemClick(adapter,view, position)
        }
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            onItemChildClick(adapter,view,position)
        }
        // 勾选变化后同步本页全选框与底部数量
        mAdapter.setCheckChangeListener { _ ->
            if (curOperateType == OPERATE_TYPE_BATCH_PRINT) syncBatchPrintPageSelectAllState()
            refreshBottomNum()
        }
    }

    /**
     * In a selection mode a tap toggles the row through the adapter. Otherwise it opens the detail
     * screen, passing 2 when the row's purchaseType (purchases) or orderType (sales) is 3, and 0
     * in every other case, including null.
     */
    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (mAdapter.isOperating) {
            mAdapter.toggleExportCheckAtAdapterPosition(position)
        } else {
            val itemData = adapter.data[position] as SimpleOrderBean
            val purchaseType: Int? = if (personType == 2) itemData.purchaseType else itemData.orderType
            JumpUtil.jumpToSimpleOrderDetailActivity(
                itemData.id,
                if (purchaseType != 3) 0 else 2,
                personType
            )
        }
    }

    /**
     * The share dialog's callback looks the row up by id again, because the list may have changed
     * while the dialog was open, and re-fetches only that row. The print button first asks the
     * batch helper whether printing can start, then routes by the order's store.
     */
    private fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val itemData = adapter.data[position] as SimpleOrderBean
        if (view.id == R.id.tv_share) {
            SimpleShareOrderDialog(mContext, personType, rxManager, scopeProvider, shareBillChangedListener = {
                val chosePosition = mAdapter.getData().indexOfFirst { it?.id == itemData.id }
                if (chosePosition >= 0) {
                    delayRefreshBean.chosePosition = chosePosition
                    delayRefreshBean.selectId = itemData.id
                    requestOrderData(itemData.id)
                }
            }).initDialog().setSimpleOrderBean(itemData).showDialog()
        } else if (view.id == R.id.tv_print) {
            if (!SalesOrderBatchPrintHelper.ensureCanStart()) return
                getBindStatusStoreId(itemData)
        }
    }

    /**
     * 批量操作按钮：进入导出模式或取消
     */
    fun exportOrCancel(exportView: TextView?) {
        // Acts as a toggle. In either selection mode it returns to normal mode, and from normal
        // mode it enters export. Batch print is entered only by calling switchOperateType
        // directly.
        if (isOperating()) {
            // 取消：回到常规模式
            switchOperateType(exportView, OPERATE_TYPE_NONE)
        } else {
            // 进入导出模式
            switchOperateType(exportView, OPERATE_TYPE_EXPORT)
        }
    }

    /**
     * curOperateType is set before any UI work, so isOperating and the adapter listeners already
     * see the new mode. A non-null view replaces the remembered button. Leaving a selection mode
     * re-enables search, which export select-all may have disabled.
     */
    fun switchOperateType(exportView: TextView?, operateType: Int) {
        if (exportView != null) exportActionView = exportView
        val anchor = exportView ?: exportActionView
        val prevOperateType = curOperateType
        curOperateType = operateType
        when (operateType) {
            OPERATE_TYPE_NONE -> {
                updateExportActionView(anchor, false, personType)
                if (prevOperateType == OPERATE_TYPE_EXPORT || prevOperateType == OPERATE_TYPE_BATCH_PRINT) {
                    setSearchBarEnabled(true)
                }
            }
            OPERATE_TYPE_EXPORT, OPERATE_TYPE_BATCH_PRINT -> {
                updateExportActionView(anchor, true, personType)
            }
        }
        applyOperateTypeUi(prevOperateType, operateType)
    }

    /**
     * Entering either mode reloads from page 1 so restoreTheCheckedState runs under the new
     * adapter flags. Batch print re-enables search itself. Returning to normal resets selection
     * only when a mode was active, so calling it in normal mode keeps the list untouched.
     */
    private fun applyOperateTypeUi(prevOperateType: Int, newOperateType: Int) {
        when (newOperateType) {
            OPERATE_TYPE_NONE -> {
                requireView(). findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.VISIBLE
                if (prevOperateType == OPERATE_TYPE_EXPORT || prevOperateType == OPERATE_TYPE_BATCH_PRINT) {
                    resetOperate()
                }
            }
            OPERATE_TYPE_EXPORT -> {
                clearEtSearchFocus()
                requireView(). findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
                requireView(). findViewById<LinearLayout>(R.id.ll_export_bottom).visibility = View.VISIBLE
                requireView(). findViewById<TextView>(R.id.tv_export_all_checked).text = "全选"
                requireView(). findViewById<TextView>(R.id.tv_order_export).text = "订单导出"
                mAdapter.isExport = true
                mAdapter.isBatchPrint = false
                mAdapter.notifyDataSetChanged()
                searchList()
            }
            OPERATE_TYPE_BATCH_PRINT -> {
                clearEtSearchFocus()
                setSearchBarEnabled(true)
                requireView(). findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
                requireView(). findViewById<LinearLayout>(R.id.ll_export_bottom).visibility = View.VISIBLE
                requireView(). findViewById<TextView>(R.id.tv_export_all_checked).text = "本页全选"
                requireView(). findViewById<TextView>(R.id.tv_order_export).text = "批量打印"
                mAdapter.isExport = false
                mAdapter.isBatchPrint = true
                mAdapter.notifyDataSetChanged()
                searchList()
            }
        }
    }

    /** 设置搜索栏及筛选是否可用 */
    private fun setSearchBarEnabled(enabled: Boolean) {
        // Disables typing, clearing and the filter button together, so searchData cannot change
        // while export select-all depends on it.
        requireView(). findViewById<EditText>(R.id.et_search).isEnabled = enabled
        requireView(). findViewById<TextView>(R.id.tv_filter).isEnabled = enabled
        requireView(). findViewById<ImageView>(R.id.action_clean).isEnabled = enabled
    }

    /** 清除搜索框焦点 */
    private fun clearEtSearchFocus() {
        requireView(). findViewById<EditText>(R.id.et_search).clearFocus()
    }

    /**
     * Brings the remembered toolbar button back in line with the current mode when the fragment
     * resumes.
     */
    private fun syncExportToolbar() {
        updateExportActionView(exportActionView, isOperating(), personType)
    }

    /**
     * While a batch print of this document type runs, every resume reloads the whole list so print
     * counts catch up. Otherwise a pending refresh does either a full reload scrolled to the top,
     * or a single-row fetch of delayRefreshBean.selectId at its remembered position. The flag is
     * cleared first so one event causes one refresh.
     */
    override fun onResume() {
        super.onResume()
        syncExportToolbar()
        syncBatchPrintProgressBanner()
        if (SalesOrderBatchPrintHelper.runningDocumentName() == batchPrintDocumentName()) {
            searchList()
        } else if (delayRefreshBean.isNeedRefresh) {
            delayRefreshBean.isNeedRefresh = false
            if (delayRefreshBean.isFullRefresh) {
                // 全量刷新时滚动到顶部
                requireView(). findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(0)
                searchList()
            } else {
                requestOrderData(delayRefreshBean.selectId)
            }
        }
    }

    /**
     * Removes the listeners registered in bindBatchPrintProgressListener before the view is
     * destroyed, so helper callbacks stop reaching this view.
     */
    override fun onDestroyView() {
        SalesOrderBatchPrintHelper.removeProgressListener(batchPrintProgressListener)
        SalesOrderBatchPrintHelper.removeOrderPrintedListener(batchPrintOrderPrintedListener)
        super.onDestroyView()
    }


    /**
     * Only records the request. onResume performs it, so operations done on a detail screen
     * refresh the list once when the user comes back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshPage(event: DelayRefreshEvent) {
        delayRefreshBean.isNeedRefresh = true
        delayRefreshBean.isFullRefresh = event.isFull
    }

    /**
     * 分享状态变化 → 按 id 精确刷新列表项(销售单 billType=1 / 采购单 billType=3)
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareBillChanged(event: ShareBillChangedEvent) {
        // Sales events carry billType 1 and purchase events carry billType 3, the same values
        // getYunBillType returns. An id not in the loaded rows is ignored.
        val expectedBillType = if (personType == 2) 3 else 1
        if (event.billType != expectedBillType) return
        val chosePosition = mAdapter.getData().indexOfFirst { it.id == event.id }
        if (chosePosition < 0) return
        delayRefreshBean.chosePosition = chosePosition
        delayRefreshBean.selectId = event.id
        requestOrderData(event.id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshPage(event: EventSimpleOrderClone) {
        // Only the list whose type matches the event's personType closes itself.
        if (personType == event.personType) {
            finish()
        }
    }

    /**
     * 获取筛选条件
     */
    fun getListForm(): SimpleOrderListSearch {
        return searchData
    }

    /**
     * 刷新列表并查询统计数据
     */
    fun searchList() {



        //从第一页开始
        pageNo = 1
        // Totals are fetched only for the main list or in export mode. Export counting relies on
        // listTotalSize from that response.
        requestOrderData(null)


        if (type == "0" || mAdapter.isExport) reserveOrderStatic()


    }

    /**
     * Passes the header straight to the adapter, so it must be called after initAdapter.
     */
    fun setHeaderView(view: View?) {
        mAdapter.setHeaderView(view)
    }

    /**
     * With no selectId it loads page pageNo of the current filters into the list. With a selectId
     * it sends a deep copy of searchData with pageNo 1 and id set, leaving the shared form
     * unchanged, and the reply replaces one row. chosePosition is captured now, so later changes
     * to delayRefreshBean do not redirect this reply. The page size of 20 matches the check in
     * requestOrderDataSuccess.
     */
    private fun requestOrderData(selectId: String? = null) {
        //搜索列表数据
        searchData.pageNo = pageNo
        val requestPage = pageNo
        searchData.pageSize = 20
        var chosePosition: Int? = null
        if (!selectId.isNullOrEmpty()) {
            chosePosition = delayRefreshBean.chosePosition
        }
        // 请求时显示刷新状态
        requireView(). findViewById<SwipeRefreshLayout>(R.id.swiper)?.setRefreshing(true)
        val api =
            if (personType == 2) (if (selectId.isNullOrEmpty()) MyRetrofit.create.getOrderListForPurchase( searchData) else MyRetrofit.create
                .getOrderListForPurchase( DeepCopyUtils.copy(searchData).apply {
                    this?.pageNo = 1
                    this?.id = selectId
                }!!)) else (if (selectId.isNullOrEmpty()) MyRetrofit.create.getOrderListForSales( searchData) else MyRetrofit.create
                .getOrderListForSales( DeepCopyUtils.copy(searchData).apply {
                    this?.pageNo = 1
                    this?.id = selectId
                }!!))
        rxManager.subscribe(
            api.compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    data ->
                    // A later page that comes back after the list went back to page 1 is stale.
                    if (selectId.isNullOrEmpty() && requestPage > 1 && requestPage != pageNo) return@subscribe
                    requestOrderDataSuccess(
                        selectId,
                        chosePosition,
                        data,
                        requestPage
                    )
                })
            { throwable: Throwable ->
                requireView(). findViewById<SwipeRefreshLayout>(R.id.swiper)?.setRefreshing(false)
                endRefresh()
                hideLoadingDialog()
                // Only list loads roll back. A failed page 2 sets pageNo back to 1 and marks
                // load-more as failed, so the next scroll asks for page 2 again. A failed
                // single-row fetch leaves paging alone.
                if (selectId.isNullOrEmpty() && pageNo > 1) {
                    pageNo--
                    mAdapter.loadMoreFail()
                }
                ToastUtils.showToast(throwable.message)
            })

    }

    private fun requestOrderDataSuccess(
        selectId: String?,
        chosePosition: Int?,
        data: ResultData<SimpleOrderBean>,
        requestPage: Int
    ) {
        hideLoadingDialog()
        endRefresh()
        // 关闭刷新
        requireView(). findViewById<SwipeRefreshLayout>(R.id.swiper)?.setRefreshing(false )
        // 是否只刷新一个
        if (!selectId.isNullOrEmpty()) {
            // Single-row path. If the server returns a different first order, the reply is
            // ignored. An empty list means the order no longer matches the filters, so its row is
            // removed; otherwise the row at chosePosition is replaced.
            if (chosePosition == null) return
            if (!data.list.isNullOrEmpty() && selectId != data.list?.get(0)?.id) return
            if (data.list.isNullOrEmpty()) mAdapter.remove(chosePosition)
            else mAdapter.setData(chosePosition, data.list!![0])
            return
        }
        // Selection is restored on the raw rows before they are added, so the adapter binds them
        // with the correct checkbox state.
        restoreTheCheckedState(data.list)
        // Page 1 replaces the whole list and resets the empty view. Later pages append.
        if (requestPage == 1) {
            mAdapter.setEmptyView(View.inflate(mContext, R.layout.mps_page_empty, null))
            mAdapter.setNewData(data.list)
        } else {
            if (data.list != null) {
                mAdapter.addData(data.list!!)
            }
        }
        // A full page of 20 means more may exist and load-more stays active. Example: 20 rows
        // completes the load, 13 rows ends it.
        if (data.list != null && data.list!!.isNotEmpty() && data.list!!.size >= 20) {
            mAdapter.loadMoreComplete()
        } else {
            mAdapter.loadMoreEnd()
        }
        // New rows can change which rows are selectable, so in batch print the page select-all box
        // and the bottom count are recomputed.
        if (curOperateType == OPERATE_TYPE_BATCH_PRINT) {
            syncBatchPrintPageSelectAllState()
            refreshBottomNum()
        }
    }

    fun getOrderValue(): OrderListValueBean? {
        return orderValue
    }

    /**
     * Set in initView from the column width and passed to setSaleRefundQtyText so the sale and
     * refund texts fit the first column.
     */
    private var firstColTextMaxPx = 0
    fun setOrderValue(orderValue: OrderListValueBean?) {
        this.orderValue = orderValue
    }

    /**
     * Last totals response. showLastPricePop reads it, and it is null until the first response.
     */
    private var orderValue: OrderListValueBean? = null
    /** 统计请求合计总数   */
    private var listTotalSize = 0
    private var isFragmentViewCreated = false
    private var onFragmentViewCreated: (() -> Unit)? = null

    /**
     * Uses the same searchData as the list, so the totals match the current filters. On failure
     * listTotalSize becomes 0.
     */
    private fun reserveOrderStatic() {
        val api =
            if (personType == 2) MyRetrofit.create.getOrderListValueForPurchase( searchData) else MyRetrofit.create
                .getOrderListValueForSales( searchData)
        rxManager.subscribe(
            api.compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    orderValue: OrderListValueBean? ->
                    reserveOrderStaticSuccess(orderValue)
                })
            { throwable: Throwable ->
                ToastUtils.showToast(throwable.message)
                listTotalSize = 0
            })
    }

    private fun reserveOrderStaticSuccess(orderValue: OrderListValueBean?) {
        // The response is stored before the null check, so a null response also clears the popup
        // data.
        this.orderValue = orderValue
        if (orderValue == null) return
        if (personType == 1) {
            requireView().findViewById<TextView>(R.id.tv_top1).setSaleRefundQtyText(
                "销 ${MpsUtils.changeValue(orderValue.saleNum)}",
                availableWidthPx = firstColTextMaxPx
            )
        } else if (personType == 2) {
            requireView().findViewById<TextView>(R.id.tv_top1).setSaleRefundQtyText(
                "采 ${
                    MpsUtils.changeValue(orderValue.purchaseNum)
                }",
                availableWidthPx = firstColTextMaxPx
            )
        }
        requireView().findViewById<TextView>(R.id.tv_bottom1).setSaleRefundQtyText(
            "退 ${MpsUtils.abs(orderValue.refundNum)}",
            availableWidthPx = firstColTextMaxPx
        )
        requireView(). findViewById<TextView>(R.id.tv_top2).text =
            MpsUtils.changeValue(orderValue.goodsNum) //数量
        requireView(). findViewById<TextView>(R.id.tv_top3).text =
            MpsUtils.changeValue(orderValue.receivableAmount) //应收
        requireView(). findViewById<TextView>(R.id.tv_top4).text =
            MpsUtils.changeValue(orderValue.paidAmount)


        // A missing totalCount counts as 0. The bottom count is refreshed because export
        // all-checked counting depends on this total.
        listTotalSize = orderValue.totalCount ?: 0
        refreshBottomNum()
    }




    /**
     * Reports true in either selection mode. OperateStatusListener callers use it to know whether
     * rows are being selected rather than opened.
     */
    override fun isOperating(): Boolean =
        curOperateType == OPERATE_TYPE_EXPORT || curOperateType == OPERATE_TYPE_BATCH_PRINT

    /**
     * Both bill-type helpers currently return 3 for purchases and 1 for sales.
     */
    internal fun getYunBillType(): Int = if (personType == 2) 3 else 1
    internal fun getPrintBillType(): Int = if (personType == 2) 3 else 1


    /** 路由到对应打印模式 */
    private fun getBindStatusStoreId(orderDetail: SimpleOrderBean?) {
        // PrintMethodRouter looks up the print method for the order's store and calls exactly the
        // matching callback. For cloud printing the returned device list is kept in
        // yunPrintDeviceList for the device-choice step.
        PrintMethodRouter.route(
            mContext,
            scopeProvider,
            rxManager,
            orderDetail?.storeId,
            getYunBillType(),
            getPrintBillType(),
            onLoading = { show -> if (show) showLoadingDialog() else hideLoadingDialog() },
            onYunPrint = { list -> yunPrintDeviceList = list; getYunOrderTemplatesFinal(orderDetail) },
            onBluetoothPrint = { getPrintDetailData(orderDetail) },
            onLocalPrint = { printByLocalAgent(orderDetail) }
        )
    }

    /**
     * 获取云打印模版
     */
    private fun getYunOrderTemplatesFinal(orderDetail: SimpleOrderBean?) {
        val params = HashMap<String, Any>()
        if (personType == 2) {
            params["billType"] = 3
        } else {
            params["billType"] = 1
        }
        // In custom cloud mode the template list is asked for with enable=true. Both APIs are cast
        // to lists of Any and mapped in the success handler. A failure falls back to
        // getPrintDetailData.
        @Suppress("UNCHECKED_CAST")
        val api = (if (Constants.useYunCustomPrintType) MyRetrofit.create.getYunCustomTemplateList(params.also { it["enable"] = true }) else MyRetrofit.create.getYunOrderTemplates(params)) as Flowable<List<Any>>
        rxManager.subscribe(
        api.compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ printTemplateList: List<Any>? -> getYunOrderTemplatesFinalSuccess(orderDetail, printTemplateList) }
                    ) { getPrintDetailData(orderDetail) })

    }

    private fun getYunOrderTemplatesFinalSuccess(
        bean: SimpleOrderBean?,
        printTemplateList: List<Any>?
    ) {
        // Custom templates are converted to YunPrintTemplateData, with isDefault mapped to
        // isSelect and a null isDefault treated as false.
        val list =   if(Constants.useYunCustomPrintType) printTemplateList?.map { it as YunCustomPrintTemplateData }?.map {
            YunPrintTemplateData().apply {
                this.id = it.id
                this.templateName = it.name
                this.isSelect = it.isDefault ?: false
            }
        } ?: emptyList() else  ( printTemplateList?.map { it as YunPrintTemplateData } ?: emptyList())

        hideLoadingDialog()

        when {

            // One template prints right away and several open a chooser. No templates falls back
            // to getPrintDetailData, so the user can still print.
            list.size ==1 -> { yunTemplatePrint(bean, list[0].id.orEmpty(), true)  }
            list.isNotEmpty() -> { createShopDialog(bean, list, true) }
            else -> getPrintDetailData(bean)
        }
    }

    /**
     * 打印模版-选择
     */
    private fun createShopDialog(
            orderDetail: SimpleOrderBean?,
            list: List<YunPrintTemplateData>,
            hasYun: Boolean = false
    ) {
        // The chosen template id goes to yunTemplatePrint. An item with a null id becomes an empty
        // id.
        SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext) .setTitle("选择打印模版") .setListData(list) .setBtnTopListener(object : SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
            override fun onItemClick(item: YunPrintTemplateData) {
                yunTemplatePrint(orderDetail, item.id.orEmpty(), hasYun)
            }
        }).show()
    }

    /** 选择云打印设备；取消后走普通打印。 */
    private fun createSelectDeviceDialog(orderDetail: SimpleOrderBean?, printTemplateId: String) {
        // With no cloud device in custom mode it falls back to the regular print path. A single
        // device is used directly. Otherwise a non-cancelable chooser is shown, and a blank choice
        // or its second callback also falls back.
        if (Constants.useYunCustomPrintType && yunPrintDeviceList.isNullOrEmpty()) {
            getPrintDetailData(orderDetail)
            return
        }
        if (yunPrintDeviceList?.size == 1) {
            val deviceId = yunPrintDeviceList?.getOrNull(0)?.id.orEmpty()
            yunTemplatePrint(orderDetail, printTemplateId, true, deviceId)
            return
        }
        val deviceDialog = ChoseYunPrinterListDialog(
            mContext,
            { deviceId ->
                if (deviceId.isNotBlank()) {
                    yunTemplatePrint(orderDetail, printTemplateId, true, deviceId)
                } else {
                    getPrintDetailData(orderDetail)
                }
            },
             { getPrintDetailData(orderDetail) }
        )
        deviceDialog.setListData(yunPrintDeviceList)
        deviceDialog.setCancelable(false)?.show()
    }

    /**
     * 云打印
     */
    private fun yunTemplatePrint(
            orderDetail: SimpleOrderBean?,
            printTemplateId: String,
            hasYun: Boolean = false,
            yunPrintDeviceId: String? = null
    ) {
        // In custom cloud mode a missing device sends the flow to device selection first, which
        // comes back here with a device id. The request carries the order id, store id, template
        // id and billType 1 or 3. Success goes to addPrintTimes, and failure falls back to the
        // regular print path.
        if (!hasYun) {
            getPrintDetailData(orderDetail)
            return
        }
        if (Constants.useYunCustomPrintType && yunPrintDeviceId == null) {
            createSelectDeviceDialog(orderDetail, printTemplateId)
            return
        }
        showLoadingDialog()
        val map = HashMap<String, Any?>().apply {
            this["id"] = orderDetail?.id
            this["storeId"] = orderDetail?.storeId
            this["printTemplateId"] = printTemplateId
            if (personType == 2) {
                this["billType"] = 3
            } else {
                this["billType"] = 1
            }
        }
        //请求成功即提示打印成功
        rxManager.subscribe((if(Constants.useYunCustomPrintType) MyRetrofit.create.yunCustomPrintOrder(map.also { it["deviceId"] = yunPrintDeviceId }) else MyRetrofit.create.yunPrintOrder(map)).compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ addPrintTimes(orderDetail?.id) }

                    ) {
                hideLoadingDialog()
                getPrintDetailData(orderDetail)
            })
    }


    /**
     * 云打印完成后上报打印次数并刷新该单据
     */
    private fun addPrintTimes(s: String?) {
        // Reports the print count first, then confirms and re-fetches the printed row by id so its
        // print count updates. An id that is empty or not loaded skips the refresh.
        PrintCountHelper.report(
            s,
            if (personType == 2) PrintCountHelper.BillType.PURCHASE else PrintCountHelper.BillType.SALE_ORDER
        )

        hideLoadingDialog()
        ToastUtils.showToast("打印成功")
        if (s.isNullOrEmpty()) return
        val chosePosition = mAdapter.getData().indexOfFirst { it?.id == s }
        if (chosePosition < 0) return
        delayRefreshBean.chosePosition = chosePosition
        delayRefreshBean.selectId = s
        requestOrderData(s)
    }


    /**
     * 本地打印
     */
    private fun printByLocalAgent(order:SimpleOrderBean?){
        // LocalPrintHelper receives the order's ids and the bill type. When a print is counted,
        // its listener re-fetches the printed row the same way the cloud path does.
        LocalPrintHelper.print(
            mContext,
            scopeProvider,
            rxManager,
            order?.id,
            order?.storeId,
            order?.tenantId,
            getPrintBillType(),
            printMultipleListener = object : PrintMultipleListener{
                override fun onWifiPrintCountAdd() {
                    val id = order?.id
                    if (id.isNullOrEmpty()) return
                    val chosePosition = mAdapter.getData().indexOfFirst { it?.id == id }
                    if (chosePosition < 0) return
                    delayRefreshBean.chosePosition = chosePosition
                    delayRefreshBean.selectId = id
                    requestOrderData(id)
                }
                override fun showLoading() = showLoadingDialog()
                override fun hideLoading() = hideLoadingDialog()
                override fun printBluetoothAfter() {}
            }
        )
    }


   

    /**
     * Fallback used by the cloud, template and device paths as well as by the bluetooth route. Its
     * listener refreshes the printed row after each counted print.
     */
    private fun getPrintDetailData(order:SimpleOrderBean?) { // 打印
        PrintWifiUtils.getPrintDetailData(
            mContext,
            scopeProvider,
            rxManager,
            if (personType == 2) 3 else 1,
            PrintWifiRequest(billId = order?.id, storeId = order?.storeId),
            object : PrintMultipleListener{
                override fun onWifiPrintCountAdd() {
                    val id = order?.id
                    if (id.isNullOrEmpty()) return
                    val chosePosition = mAdapter.getData().indexOfFirst { it?.id == id }
                    if (chosePosition < 0) return
                    delayRefreshBean.chosePosition = chosePosition
                    delayRefreshBean.selectId = id
                    requestOrderData(id)
                }
                override fun showLoading() = showLoadingDialog()
                override fun hideLoading() = hideLoadingDialog()
                override fun printBluetoothAfter() {}
            }
        )
    }



    /**
     * Checks run in order: the helper must allow a new batch, the user needs this list type's
     * batch-print permission, and something must be selected. The print method for the whole batch
     * is chosen from the first selected order's store.
     */
    private fun startBatchPrintFlow() {
        if (!SalesOrderBatchPrintHelper.ensureCanStart()) return
        val canBatchPrint = if (personType == 2) MpsUtils.hasPermissionCheck("appPurchase_600007")
                else MpsUtils.hasPermissionCheck("appOrder_200007")
        if (!canBatchPrint) {
            ToastUtils.showToast("暂无此权限")
            return
        }
        val checkedList = mAdapter.getBatchCheckedItems()
        if (checkedList.isEmpty()) {
            ToastUtils.showToast("请选择要打印的订单")
            return
        }
        // 用首个订单的门店查询打印方式
        PrintMethodRouter.route(
            mContext,
            scopeProvider,
            rxManager,
            checkedList.first().storeId,
            getYunBillType(),
            getPrintBillType(),
            onLoading = { show -> if (show) showLoadingDialog() else hideLoadingDialog() },
            onYunPrint = { list -> yunPrintDeviceList = list; prepareBatchYunPrint(checkedList) },
            onBluetoothPrint = { prepareBatchBluetoothPrint(checkedList) },
            onLocalPrint = { prepareBatchLocalPrint(checkedList) }
        )
    }

    /**
     * The device picker's callback turns the selected devices into print configs. With no config
     * the user is told to choose a device. Cancelling only hides the loading dialog.
     */
    private fun prepareBatchBluetoothPrint(orders: List<SimpleOrderBean>) {
        showLoadingDialog()
        PrintWifiUtils.preparePrintDevice(
            mContext,
            scopeProvider,
            rxManager,
            getPrintBillType(),
            { _, _, selected ->
                showLoadingDialog()
                val configs = SalesOrderBatchPrintHelper.deviceConfigsFromSelected(selected, getPrintBillType())
                if (configs.isEmpty()) {
                    hideLoadingDialog()
                    ToastUtils.showToast("请选择打印设备")
                } else {
                    submitBatchPrintTasks(orders, configs)
                }
            },
            { hideLoadingDialog() }
        )
    }

    /** 拉取云打印模板，单模板直接打印，多模板弹选择 */
    private fun prepareBatchYunPrint(orders: List<SimpleOrderBean>) {
        // Unlike single printing, a failed or empty template lookup here ends with a toast instead
        // of falling back to another print path.
        val billType = if (personType == 2) 3 else 1
        val params = hashMapOf<String, Any>("billType" to billType)
        showLoadingDialog()
        @Suppress("UNCHECKED_CAST")
        val api = (if (Constants.useYunCustomPrintType) MyRetrofit.create.getYunCustomTemplateList(params.also { it["enable"] = true })
            else MyRetrofit.create.getYunOrderTemplates(params)) as Flowable<List<Any>>
        rxManager.subscribe(
            api.compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ printTemplateList: List<Any>? ->
                    prepareBatchYunPrintSuccess(orders, printTemplateList)
                }) { throwable: Throwable ->
                    hideLoadingDialog()
                    ToastUtils.showToast(throwable.message ?: "获取打印模版失败")
                })
    }

    /**
     * Templates are normalised the same way as for single printing. One template continues right
     * away and several open a chooser.
     */
    private fun prepareBatchYunPrintSuccess(orders: List<SimpleOrderBean>, printTemplateList: List<Any>?) {
        hideLoadingDialog()
        val list = (if (Constants.useYunCustomPrintType)
            printTemplateList?.map { it as YunCustomPrintTemplateData }?.map {
                YunPrintTemplateData().apply { id = it.id; templateName = it.name; isSelect = it.isDefault ?: false }
            }
        else printTemplateList?.map { it as YunPrintTemplateData }) ?: emptyList()

        when {
            list.isEmpty() -> ToastUtils.showToast("暂无模板数据")
            list.size == 1 -> afterTemplate(orders, list[0].id.orEmpty())
            else -> SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext)
                .setTitle("选择打印模版")
                .setListData(list)
                .setBtnTopListener(object : SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
                    override fun onItemClick(item: YunPrintTemplateData) {
                        afterTemplate(orders, item.id.orEmpty())
                    }
                })
                .show()
        }
    }

    /** 模板选定后：若走云打印选择实际设备，否则直接以模板提交 */
    private fun afterTemplate(orders: List<SimpleOrderBean>, templateId: String) {
        // In custom cloud mode a device must still be chosen. Otherwise the config is built with
        // no device id, the flag false and the "云盒" label.
        if (Constants.useYunCustomPrintType) selectYunDeviceThenSubmit(orders, templateId)
        else submitBatchPrintTasks(orders, SalesOrderBatchPrintHelper.PrintConfig.Yun(templateId, null, false, getYunBillType(), "云盒"))
    }

    /** 云打印：在模板已选定的前提下选择实际打印设备，最后提交批量打印 */
    private fun selectYunDeviceThenSubmit(orders: List<SimpleOrderBean>, templateId: String) {
        // An empty template id or an empty device list stops the flow with a toast. A single
        // device is used directly. Cancelling the chooser does nothing, so the list stays in
        // batch-print mode with its selection.
        if (templateId.isEmpty()) {
            ToastUtils.showToast("打印模版无效")
            return
        }
        val devices = yunPrintDeviceList
        if (devices.isNullOrEmpty()) {
            ToastUtils.showToast("暂无可用云盒设备")
            return
        }
        if (devices.size == 1) {
            submitWithDevice(orders, templateId, devices[0].id.orEmpty(), devices[0].printerName.orEmpty())
            return
        }
        val deviceDialog = ChoseYunPrinterListDialog(
            mContext,
            { deviceId -> submitWithDevice(orders, templateId, deviceId, devices.firstOrNull { it.id == deviceId }?.printerName.orEmpty()) },
            { }
        )
        deviceDialog.setListData(yunPrintDeviceList)
        deviceDialog.setCancelable(false)?.show()
    }

    /** 设备已选定：组装云打印配置并提交 */
    private fun submitWithDevice(orders: List<SimpleOrderBean>, templateId: String, deviceId: String, deviceName: String) {
        // A blank device name is shown as "云盒" in the config.
        submitBatchPrintTasks(orders, SalesOrderBatchPrintHelper.PrintConfig.Yun(templateId, deviceId, true, getYunBillType(), deviceName.ifBlank { "云盒" }))
    }

    /** 本地打印：拉取模板，单模板直接提交，多模板弹选择 */
    private fun prepareBatchLocalPrint(orders: List<SimpleOrderBean>) {
        // 用首个订单的门店拉取模板
        val order = orders.first()
        showLoadingDialog()
        // Templates come from the first order's store, so every order in the batch uses that
        // store's template list. One template submits right away and several open a chooser.
        LocalPrintHelper.loadTemplatesForSelect(
            rxManager, scopeProvider, order.storeId, getPrintBillType(),
            { templates ->
                hideLoadingDialog()
                when {
                    templates.isEmpty() -> ToastUtils.showToast("暂无模板数据")
                    templates.size == 1 -> submitBatchPrintTasks(orders, SalesOrderBatchPrintHelper.PrintConfig.Local(templates[0].id.orEmpty(), getPrintBillType()))
                    else -> SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext)
                        .setTitle("选择打印模版")
                        .setListData(templates)
                        .setBtnTopListener(object : SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
                            override fun onItemClick(item: YunPrintTemplateData) {
                                submitBatchPrintTasks(orders, SalesOrderBatchPrintHelper.PrintConfig.Local(item.id.orEmpty(), getPrintBillType()))
                            }
                        })
                        .show()
                }
            },
            { throwable ->
                hideLoadingDialog()
                ToastUtils.showToast(throwable.message ?: "获取打印模版失败")
            }
        )
    }

    /** 单个打印配置的重载 */
    private fun submitBatchPrintTasks(
        orders: List<SimpleOrderBean>,
        config: SalesOrderBatchPrintHelper.PrintConfig
    ) = submitBatchPrintTasks(orders, listOf(config))

    /**
     * 提交批量打印任务（支持多个打印配置），提交后退出操作模式。
     */
    private fun submitBatchPrintTasks(
        orders: List<SimpleOrderBean>,
        configs: List<SalesOrderBatchPrintHelper.PrintConfig>
    ) {
        // Orders without an id are dropped. Configs whose template id is empty stop the submit
        // with a toast. After submit, the list leaves batch-print mode, which clears the
        // selection, while the helper's progress listeners report the rest. The loading callback
        // ignores calls after the fragment is detached.
        val tasks = orders.mapNotNull { order ->
            order.id?.let { SalesOrderBatchPrintHelper.OrderPrintTask(it, order.storeId, order.tenantId) }
        }
        if (tasks.isEmpty()) {
            ToastUtils.showToast("请选择要打印的订单")
            return
        }
        if (configs.any { it is SalesOrderBatchPrintHelper.PrintConfig.Local && it.templateId.isEmpty() } ||
            configs.any { it is SalesOrderBatchPrintHelper.PrintConfig.Yun && it.templateId.isEmpty() }) {
            ToastUtils.showToast("打印模版无效")
            return
        }
        SalesOrderBatchPrintHelper.submit(
            mContext,
            scopeProvider,
            rxManager,
            tasks,
            configs,
            batchPrintDocumentName(),
            batchPrintCountBillType(),
            { show ->
                if (!isAdded) return@submit
                if (show) showLoadingDialog() else hideLoadingDialog()
            }
        )
        // 退出操作模式
        switchOperateType(exportActionView, OPERATE_TYPE_NONE)
    }

    /**
     * The callback runs from onViewCreated, so it must be set before the view is created to take
     * effect.
     */
    fun setOnFragmentViewCreated(onFragmentViewCreated: (() -> Unit)?) {
        this.onFragmentViewCreated = onFragmentViewCreated
    }

    /**
     * Operation-mode values stored in curOperateType, and the two labels of the toolbar button.
     */
    companion object {
        const val OPERATE_TYPE_NONE = 0
        const val OPERATE_TYPE_EXPORT = 1
        const val OPERATE_TYPE_BATCH_PRINT = 2
        private const val OPERATE_ACTION_TEXT = "批量操作"
        private const val CANCEL_ACTION_TEXT = "取消"

        /**
         * 切换批量操作入口按钮的文案与颜色（操作中=取消 / 非操作=批量操作）。
         */
        fun updateExportActionView(
            exportView: TextView?,
            isOperating: Boolean,
            personType: Int = 1,
        ) {
            // A null view is ignored, so callers can pass exportActionView before any button has
            // been recorded. In a selection mode the button reads "取消" in dark text; otherwise it
            // reads "批量操作" in the primary colour.
            if (exportView == null) {
                return
            }
            if (isOperating) {
                exportView.text = CANCEL_ACTION_TEXT
                exportView.setTextColor(
                    UIUtils.getColor(
                        GlobalApplication.getContext(),
                        R.color.color_333333,
                    ),
                )
            } else {
                exportView.text = OPERATE_ACTION_TEXT
                exportView.setTextColor(
                    UIUtils.getColor(
                        GlobalApplication.getContext(),
                        R.color.colorPrimaryMps,
                    ),
                )
            }
        }
    }
}
