/*
 * Lists hangup orders for a sale screen (personType 1) or a purchase screen (personType 2). The
 * list loads in pages and can be filtered by staff, customer or supplier, goods and a date range,
 * and the user can delete an order, copy it into a new order, share it, or print it singly or in
 * batches. Every search goes through searchData into fetchGdOrderList, which picks the sales or
 * purchase endpoint from personType and passes each page to SimpleOrderGdListAdapter. A single
 * print records its target in printingOrder and printingPosition, routes through PrintMethodRouter
 * to cloud, Bluetooth or local printing, and then refetches only that row through
 * requestGdOrderData. Batch printing is a mode set on the adapter; its tasks go to
 * SalesOrderBatchPrintHelper, whose listeners (registered in initView, removed in onDestroy) send
 * progress and per-order refreshes back here, with hangupIdByPrintId mapping printed ids to rows.
 */
package com.talderia.simple_order.order

import android.graphics.Color
import android.os.Handler
import android.os.Parcelable
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.synerel.dw.bluetoothprinterlib.PrintCountHelper
import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils

import com.alibaba.ha.adapter.service.tlog.TLogService
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.base.HttpPSResponse
import com.talderia.core.constants.Constants
import com.talderia.core.data.RefreshGDCount
import com.talderia.core.data.ResultData
import com.talderia.core.data.ShareBillChangedEvent
import com.talderia.core.data.ShareData
import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunCustomPrintTemplateData
import com.talderia.core.data.YunPrintData
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.dialog.OrderShareDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.SimpleListChoseWithSureDialog
import com.talderia.core.filter.MultiPickerView
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.talderia.simple_order.print.LongImagePreviewShareHelper
import com.talderia.simple_order.view.GdBillPrintTypePopWin
import com.uber.autodispose.AutoDispose

import kotlinx.android.synthetic.main.activity_simple_gd_list.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Activity for the hangup-order list; it implements SwipeRefreshLayout.OnRefreshListener so that
 * pull-to-refresh calls onRefresh, and onShareBillChanged is annotated for EventBus delivery on
 * the main thread.
 */
class SimpleGdOrderActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * 1销售单，2采购单
     */
    private var personType = 1

    /**
     * 门店id
     */
    private lateinit var storeId: String

    /**
     * Created in initRecycler, and lateinit, so any code that touches it must run after initView
     * has called initRecycler; initView calls searchData only after that for this reason.
     */
    private lateinit var mAdapter: SimpleOrderGdListAdapter

    /**
     * Both stay empty strings until the date picker sets them, and createGdListSearchMap sends
     * them unchanged as startTime and endTime.
     */
    var createTimeStart = ""//搜索时间-开始
    var createTimeEnd = ""//搜索时间-结束

    /**
     * Created lazily on the first tap of either date field and then reused, so later taps only
     * reset its selected range and show it again.
     */
    var pick: MultiPickerView? = null

    /** 页码*/
    var pageNo: Int = 1

    /**
     * 店员、采购员
     */
    var searchName = ""

    /**
     * 客户、供应商名称
     */
    var searchPerson = ""

    /**
     * 搜索货品
     */
    var searchGoods = ""

    /**
     * Filled by the onYunPrint callback of PrintMethodRouter, then read when choosing a cloud
     * device for a single print (createSelectDeviceDialog) or a batch
     * (selectYunDeviceThenSubmitBatch).
     */
    private var yunPrintDeviceList: List<YunPrintData>? = null

    /**
     * Default target for requestGdOrderData when no id hint is given; printingPosition is only a
     * hint and is checked against the row's id before it is used.
     */
    private var printingOrder: SimpleOrderBean? = null
    /** 当前正在打印的订单在列表中的索引 */
    private var printingPosition: Int = -1

    /**
     * One Handler is shared by all three search fields, so removeCallbacksAndMessages(null) in any
     * watcher also cancels a delayed search queued by another field.
     */
    var handler = Handler()
    //历史搜索的字段
    var lastSearchData = ""
    /**
     * Each watcher measures the time since this value and searches at once when the gap falls in
     * the 501..999 ms window, skipping the debounce.
     */
    var lastSearchTime: Long = 0

    //单据类型  销售单：1，配货单：37，采购单：3
    private var currentBillType = 1

    //进行批量打印模式
    private var isBatchPrintMode = false
    //批量打印的单据类型
    private var batchBillType = 1
    /**
     * batchBillType and batchDocumentName are always set together by enterBatchPrintMode; the name
     * is passed to the batch helper and is what renderBatchPrintProgress and onResume compare
     * against the BATCH_DOC_ constants.
     */
    private var batchDocumentName = BATCH_DOC_SALE

    /**
     * Both listeners are kept in fields so that onDestroy can remove the same instances that
     * initView added; a lambda written inline at each call would be a different object and could
     * not be matched for removal.
     */
    private val batchPrintProgressListener = SalesOrderBatchPrintHelper.ProgressListener { progresses ->
        renderBatchPrintProgress(progresses)
    }
    private val batchPrintOrderPrintedListener = SalesOrderBatchPrintHelper.OrderPrintedListener { id ->
        refreshBatchPrintedOrder(id)
    }

    /**
     * Maps the id sent to the printer (the delivery order id for distribution batches, otherwise
     * the hangup id) to the list row's id; each batch submit clears and rebuilds it.
     */
    private val hangupIdByPrintId = HashMap<String, String>()

    /**
     * The document names also work as keys for filtering batch progress to this screen, and
     * DISTRIBUTION_BILL_TYPE is the bill-type code 37 used for distribution documents throughout.
     */
    companion object {
        private const val BATCH_DOC_SALE = "销售单"
        private const val BATCH_DOC_PURCHASE = "采购单"
        private const val BATCH_DOC_DISTRIBUTION = "配货单"
        private const val DISTRIBUTION_BILL_TYPE = 37
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_gd_list
    }

    /**
     * syncSaleOrderKvKeys runs before the extras are read; a missing storeId becomes an empty
     * string and a missing personType falls back to 1, the sale screen.
     */
    override fun initData() {
        super.initData()
        syncSaleOrderKvKeys()
        storeId = intent.getStringExtra("storeId") ?: ""
        personType = intent.getIntExtra("personType", 1)
    }

    /**
     * Labels and hints follow personType, and any value other than 1 or 2 keeps the layout
     * defaults; on the purchase screen the supplier field is shown only when
     * MpsUtils.configSensitiveIsEnable("sensitive_supplier") is true. initRecycler must come first
     * because searchData's callbacks use mAdapter, and the banner sync runs after the listeners
     * are added so a batch that is already running shows at once.
     */
    override fun initView() {
        super.initView()
        when (personType) {
            1 -> {
                findViewById<TextView>(R.id.tv_name).text = "店员："
                findViewById<EditText>(R.id.et_name).hint = "姓名/工号/手机号"
                findViewById<TextView>(R.id.tv_customer).text = "客户："
                findViewById<EditText>(R.id.et_customer).hint = "姓名/手机号"
                findViewById<TextView>(R.id.tv_customer).visibility = View.VISIBLE
                findViewById<EditText>(R.id.et_customer).visibility = View.VISIBLE
            }
            2 -> {
                findViewById<TextView>(R.id.tv_name).text = "采购员："
                findViewById<EditText>(R.id.et_name).hint = "姓名/手机号"
                findViewById<TextView>(R.id.tv_customer).text = "供应商："
                findViewById<EditText>(R.id.et_customer).hint = "名称/联系方式"
                if (MpsUtils.configSensitiveIsEnable("sensitive_supplier")) {
                    findViewById<TextView>(R.id.tv_customer).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.et_customer).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tv_customer).visibility = View.GONE
                    findViewById<EditText>(R.id.et_customer).visibility = View.GONE
                }
            }
        }

        initRecycler()
        searchData(true)
        initListener()
        initBatchPrintUi()
        SalesOrderBatchPrintHelper.addProgressListener(batchPrintProgressListener)
        SalesOrderBatchPrintHelper.addOrderPrintedListener(batchPrintOrderPrintedListener)
        syncBatchPrintProgressBanner()
    }

    private fun currentSearchKey(): String {
        return "$searchName\u0000$searchPerson\u0000$searchGoods"
    }

    /**
     * Both date fields open the same picker, prefilled with the current range. Each clear button
     * empties its field, hides itself and reloads from page 1; the setText("") call also fires
     * that field's text watcher.
     */
    private fun initListener() {
        swiper.setOnRefreshListener(this)

        et_time_start.setOnClickListener {
            initDatePicker(createTimeStart, createTimeEnd)
        }
        et_time_end.setOnClickListener {
            initDatePicker(createTimeStart, createTimeEnd)
        }

        action_clean_name.setOnClickListener {
            et_name.setText("")
            action_clean_name.visibility = View.GONE
            searchData(true)
        }
        action_clean_customer.setOnClickListener {
            et_customer.setText("")
            action_clean_customer.visibility = View.GONE
            searchData(true)
        }
        action_clean_goods.setOnClickListener {
            et_goods.setText("")
            action_clean_goods.visibility = View.GONE
            searchData(true)
        }

        // The watcher toggles the clear button, stores the trimmed text, then either searches at
        // once (when the gap since lastSearchTime is 501..999 ms) or debounces. To debounce, it
        // cancels any pending post and queues a check 500 ms later that searches only when
        // currentSearchKey differs from lastSearchData. Typing "abc" quickly queues three posts,
        // each cancelling the last, so one check runs 500 ms after "c".
        et_name.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    action_clean_name.visibility = View.GONE
                } else {
                    action_clean_name.visibility = View.VISIBLE
                }
                searchName = s.toString().trim()
                val t = System.currentTimeMillis() - lastSearchTime
                if (t in 501..999) {
                    searchData(true)
                    return
                }
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    afterTextChangedDelayed(this@SimpleGdOrderActivity)
                }, 500)
            }

            private fun afterTextChangedDelayed(activity: SimpleGdOrderActivity) {
                // lastSearchData holds the name, customer and goods values last searched together,
                // so a change in any one field is detected.
                if (activity.lastSearchData != activity.currentSearchKey()) {
                    activity.lastSearchData = activity.currentSearchKey()
                    activity.searchData(true)
                }
            }
        })
        // Same debounce as the name field, storing the trimmed customer or supplier text in
        // searchPerson.
        et_customer.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    action_clean_customer.visibility = View.GONE
                } else {
                    action_clean_customer.visibility = View.VISIBLE
                }
                searchPerson = s.toString().trim()
                val t = System.currentTimeMillis() - lastSearchTime
                if (t in 501..999) {
                    searchData(true)
                    return
                }
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    afterTextChangedDelayed(this@SimpleGdOrderActivity)
                }, 500)
            }

            private fun afterTextChangedDelayed(activity: SimpleGdOrderActivity) {
                if (activity.lastSearchData != activity.currentSearchKey()) {
                    activity.lastSearchData = activity.currentSearchKey()
                    activity.searchData(true)
                }
            }
        })
        // Same debounce again, storing the trimmed goods text in searchGoods; all three watchers
        // share the handler and lastSearchData.
        et_goods.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    action_clean_goods.visibility = View.GONE
                } else {
                    action_clean_goods.visibility = View.VISIBLE
                }
                searchGoods = s.toString().trim()
                val t = System.currentTimeMillis() - lastSearchTime
                if (t in 501..999) {
                    searchData(true)
                    return
                }
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    afterTextChangedDelayed(this@SimpleGdOrderActivity)
                }, 500)
            }

            private fun afterTextChangedDelayed(activity: SimpleGdOrderActivity) {
                if (activity.lastSearchData != activity.currentSearchKey()) {
                    activity.lastSearchData = activity.currentSearchKey()
                    activity.searchData(true)
                }
            }
        })
    }

    /**
     * The adapter gets personType for its row layout. Load-more asks for the next page with
     * searchData(false), which appends using the pageNo advanced by the previous successful page.
     */
    private fun initRecycler() {
        rv_list.addItemDecoration(
            DefaultSpaceItemDecoration(
                UIUtils.getDimens(GlobalApplication.getContext(), R.dimen.dp_10)
            )
        )
        rv_list.layoutManager = LinearLayoutManager(mContext)
        mAdapter = SimpleOrderGdListAdapter(personType)
        mAdapter.setEmptyView(R.layout.mps_page_empty, rv_list)

        mAdapter.setOnLoadMoreListener({
            searchData(false)
        }, rv_list)

        //删除item
        mAdapter.setOnItemLongClickListener { adapter, _, position ->
            if (!isBatchPrintMode) {
                //这里弹出窗口
                PSMsgDialog(mContext)
                    .setTitle_2("温馨提示")
                    .setMsg("是否确认删除？")
                    .setBtnOkListener_2(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            // The id is read from the row at the time of confirmation and passed
                            // to deleteGdItem, which finds the row again by id once the server
                            // responds.
                            deleteGdItem((adapter.data[position] as SimpleOrderBean).id, position)
                        }

                        override fun onBtnCancelClick() {
                        }
                    })
                    .show()
            }
            // Returns true in both modes, so the long press counts as handled; in batch mode
            // nothing else happens.
            true
        }

        // In batch mode a tap only toggles that row's check; otherwise it starts the
        // copy-to-new-order flow.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            if (isBatchPrintMode) {
                mAdapter.toggleBatchCheckAtAdapterPosition(position)
            } else {
                val itemData = adapter.data[position] as SimpleOrderBean
                adapterItemClick(itemData, position)
            }
        }

        // Printing goes ahead only when SalesOrderBatchPrintHelper.ensureCanStart() returns true;
        // sharing is not gated by it.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val orderItem = adapter.data[position] as SimpleOrderBean
            when (view.id) {
                R.id.tv_share -> onShareClick(orderItem, view)
                R.id.tv_print -> {
                    if (SalesOrderBatchPrintHelper.ensureCanStart()) {
                        onPrintClick(orderItem, position, view)
                    }
                }
            }
        }
        // Every check change in the adapter resyncs the select-all icon and the count on the
        // bottom action.
        mAdapter.setCheckChangeListener {
            syncBatchPrintPageSelectAllState()
            refreshBatchPrintBottomNum()
        }

        rv_list.adapter = mAdapter
    }

    /**
     * When Constants.ORDER_SALE_PAGE_IS_EMPTY is true the order is copied at once; otherwise the
     * user must first confirm overwriting the entry in progress, and cancelling does nothing.
     */
    private fun adapterItemClick(itemData: SimpleOrderBean, position: Int) {
        if (Constants.ORDER_SALE_PAGE_IS_EMPTY) {
            startOrderPage(itemData, position)
            return
        }
        //正在录入时点击，提示覆盖
        PSMsgDialog(mContext)
            .setTitle_2("温馨提示")
            .setMsg("已有开单信息，是否覆盖")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    startOrderPage(itemData, position)
                }

                override fun onBtnCancelClick() {

                }
            })
            .show()
    }

    /**
     * The sale-or-distribution popup appears only on the sale screen when shouldShowBillTypePopup
     * allows it; choice 0 shares the sale order and any other value opens the distribution
     * long-image share.
     */
    private fun onShareClick(orderItem: SimpleOrderBean, anchorView: View) {
        if (personType == 1 && shouldShowBillTypePopup(orderItem)) {
            GdBillPrintTypePopWin(mContext) { billType ->
                when (billType) {
                    0 -> showSimpleOrderShareDialog(orderItem)
                    else -> openDistributionLongImageShare(orderItem)
                }
            }.showAbovePrintButton(anchorView)
        } else {
            showSimpleOrderShareDialog(orderItem)
        }
    }

    /**
     * The trailing lambda opens OrderShareDialog with ShareData(1, orderItem) anchored at
     * view_local; initDialog must run before setSimpleOrderBean and showDialog in this chain.
     */
    private fun showSimpleOrderShareDialog(orderItem: SimpleOrderBean) {
        SimpleShareOrderDialog(
            mContext,
            personType,
            rxManager,
            scopeProvider,
            true
        ) {
            OrderShareDialog(
                mContext,
                ShareData(1, orderItem),
                personType,
                1
            ).show(findViewById(R.id.view_local))
        }.initDialog().setSimpleOrderBean(orderItem).showDialog()
    }

    /**
     * Needs a non-blank deliveryOrderId and stops with a toast otherwise. Delivery print count,
     * outbound status and delivery remark are taken from the order first and from
     * simpleDeliveryInfoDTO second, so the bean carries whichever is non-null.
     */
    private fun openDistributionLongImageShare(orderItem: SimpleOrderBean) {
        val deliveryOrderId = orderItem.deliveryOrderId?.takeIf { it.isNotBlank() }
        if (deliveryOrderId == null) {
            ToastUtils.showToast("配货单信息不存在")
            return
        }
        val distributionBean = SimpleDistributionBean(
            id = deliveryOrderId,
            simpleOrderId = orderItem.id,
            storeId = orderItem.storeId,
            orderNo = orderItem.orderNo,
            orderStatus = orderItem.orderStatus,
            customerName = orderItem.customerName,
            customerPhone = orderItem.customerPhone,
            employeeId = orderItem.employeeId,
            employeeName = orderItem.employeeName,
            employeePhone = orderItem.employeePhone,
            saleNum = orderItem.saleNum,
            refundNum = orderItem.refundNum,
            realAmount = orderItem.realAmount,
            gmtCreate = orderItem.gmtCreate,
            address = orderItem.address,
            deliveryPrintTimes = orderItem.deliveryPrintTimes
                ?: orderItem.simpleDeliveryInfoDTO?.deliveryPrintTimes,
            remark = orderItem.remark,
            generationRemark = orderItem.generationRemark,
            outboundStatus = orderItem.outboundStatus
                ?: orderItem.simpleDeliveryInfoDTO?.outboundStatus,
            deliveryRemark = orderItem.deliveryRemark
                ?: orderItem.simpleDeliveryInfoDTO?.deliveryRemark,
            tenantId = orderItem.tenantId,
            currentSaleNum = orderItem.currentSaleNum,
            currentRefundNum = orderItem.currentRefundNum,
            creatorName = orderItem.creatorName
        )
        // The bean is stored under "simpleDistributionBean" before the preview request starts, so
        // it is already in place when the preview activity opens; the activity opens only when the
        // ticket result is non-null.
        BigDataUtil.putBigData("simpleDistributionBean", distributionBean as Parcelable)
        LongImagePreviewShareHelper.fetchPreviewUrl(
            context = this,
            rxManager = rxManager,
            scopeProvider = scopeProvider,
            billType = DISTRIBUTION_BILL_TYPE,
            storeId = orderItem.storeId,
            tenantId = orderItem.tenantId,
            orderId = deliveryOrderId,
            onLoading = { showLoading -> if (showLoading) showLoadingDialog() else hideLoadingDialog() },
            onResult = { ticketBean ->
                ticketBean?.let {
                    LongImagePreviewShareHelper.openPreviewActivity(this, DISTRIBUTION_BILL_TYPE, it, personType)
                }
            }
        )
    }

    /**
     * 删除简单开单
     */
    fun deleteGdItem(id: String?, position: Int) {
        // A null id is sent as an empty hangupOrderId, and the endpoint is chosen by personType,
        // with purchase for 2 and sales for everything else.
        val map = hashMapOf<String, Any>("hangupOrderId" to (id ?: ""))
        val observable = if (personType == 2) {
            MyRetrofit.create.deleteGdItemForPurchase(map)
        } else {
            MyRetrofit.create.deleteGdItemForSales(map)
        }
        rxManager.subscribe(
            observable
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ _: HttpPSResponse<String> ->
                    // The row is looked up by id, since the list may have reloaded after the
                    // long-press dialog opened.
                    val index = mAdapter.data.indexOfFirst { it.id == id }
                    if (index >= 0) mAdapter.remove(index)
                    ToastUtils.showToast("删除成功")
                    // After a delete, RefreshGDCount with SALE_ORDER_COMING and personType is
                    // posted so subscribers can update their counts.
                    EventBus.getDefault().post(RefreshGDCount(Constants.SALE_ORDER_COMING, personType))
                }, { t ->
                    ToastUtils.showToast(t.message)
                })
        )
    }


    /**
     * 订单页面 - 复制新开单 - 跳转
     */
    private fun startOrderPage(itemData: SimpleOrderBean, position: Int) {
        // The loading dialog opened here is closed either in startOrderPageSuccess or in the error
        // handler below.
        showLoadingDialog()
        val observable = if (personType == 2) {
            MyRetrofit.create.orderDetailCopyForPurchase(itemData.id)
        } else {
            MyRetrofit.create.orderDetailCopyForSales(itemData.id)
        }
        rxManager.subscribe(
            observable
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ orderBean ->
                    startOrderPageSuccess(itemData, position, orderBean)
                }, { t ->
                    hideLoadingDialog()
                    ToastUtils.showToast(GlobalApplication.getContext(), t.message)
                })
        )
    }

    /**
     * 订单页面 - 跳转
     */
    private fun startOrderPageSuccess(itemData: SimpleOrderBean, position: Int, orderBean: SimpleOrderBean) {
        // The copied order loses its status (orderStatus on the sale screen, purchaseStatus on the
        // purchase screen), creation time and smallChangeAmount, and hangupOrderId records the
        // source row's id.
        hideLoadingDialog()

        if (personType == 1) {
            orderBean.orderStatus = null
        } else if (personType == 2) {
            orderBean.purchaseStatus = null
        }
        //创建时间
        orderBean.gmtCreate = null
        orderBean.smallChangeAmount = null
        orderBean.hangupOrderId = itemData.id

        // At most one notice is shown, and deleted goods win over delisted goods; when both
        // deleteData and expireData are non-empty, only the deleted-goods text appears. Cancelling
        // the notice abandons the copy.
        var message = ""
        //如果数据中存在删除的数据   弹出提示
        if (!orderBean.deleteData.isNullOrEmpty()) {
            message = "订单中存在已删除商品，复制时将自动过滤这类商品"
        }

        //过滤下架的
        if (message.isEmpty() && !orderBean.expireData.isNullOrEmpty()) {
            message = "订单中存在已下架商品，复制时将自动过滤这类商品"
        }


        if (message.isNotEmpty()) {
            val stringBuffer = StringBuffer()
            stringBuffer.append(message)

            PSMsgDialog(mContext).setMsg(stringBuffer.toString())
                .setBtnOkListener_2(object : BtnMsgOkListener {
                    override fun onBtnOkClick() {
                        startOrderSalePage(orderBean, itemData.id, position)
                    }

                    override fun onBtnCancelClick() {
                    }
                })
                .show()
        } else {
            startOrderSalePage(orderBean, itemData.id, position)
        }
    }

    /**
     * 跳转
     */
    internal fun startOrderSalePage(orderBean: SimpleOrderBean, id: String?, position: Int) {
        // 清空id，作为新建的单据
        orderBean.id = null
        // After the cloned order goes to publishPendingTakeOrderClone, finish() closes the screen;
        // since isFinishing is then true, onDestroy also posts RefreshGDCount.
        TLogService.logi(
            "SimpleGdOrderActivity",
            "startOrderSalePage",
            "personType=$personType, customerId=${orderBean.customerId}"
        )
        publishPendingTakeOrderClone(
            EventSimpleOrderClone(orderBean, personType),
            "SimpleGdOrderActivity",
        )
        finish()
    }


    /**
     * 获取挂单列表
     *
     * @param isFirst 是否从第一页开始
     */
    private fun searchData(isFirst: Boolean) {
        // With isFirst, pageNo resets to 1 and the adapter's rows are replaced; otherwise the page
        // is appended. pageNo advances only on a successful page that has more, so a failed
        // load-more retries the same page. In batch mode the checks are restored afterwards
        // because the rows were replaced.
        if (isFirst) {
            pageNo = 1
        }
        fetchGdOrderList(
            pageNo = pageNo,
            hangupOrderId = null,
            showLoading = true,
            onSuccess = { result, hasMore ->
                if (isFirst) {
                    mAdapter.setNewData(result)
                    mAdapter.setEnableLoadMore(true)
                } else {
                    mAdapter.addData(result.orEmpty())
                }
                if (hasMore) {
                    pageNo++
                    //开启加载下一页
                    mAdapter.loadMoreComplete()
                } else {
                    mAdapter.loadMoreEnd()
                }
                // 批量打印模式下：恢复勾选状态并刷新全选与底部数量
                if (isBatchPrintMode) {
                    mAdapter.restoreBatchChecksFromMap()
                    syncBatchPrintPageSelectAllState()
                    refreshBatchPrintBottomNum()
                }
            },
            onError = { t ->
                if (!isFirst) {
                    // loadMoreFail applies only to pages after the first; a first-page failure
                    // shows the error title and a toast instead.
                    mAdapter.loadMoreFail()
                }
                showErrowWithTitle("取单")
                ToastUtils.showToast(GlobalApplication.getContext(), t.message)
            })
    }

    /**
     * pageSize 20 must match the hasMore threshold in fetchGdOrderList. The filters are read
     * straight from the EditTexts, untrimmed, rather than from searchName and the other fields,
     * and id is added only when non-blank. The purchase screen sends searchGoods and
     * searchSupplier without storeId; the sale screen sends storeId, searchOrderGoods and
     * searchCustomer.
     */
    private fun createGdListSearchMap(pageNo: Int, hangupOrderId: String? = null): HashMap<String, Any> {
        val map = hashMapOf<String, Any>(
            "pageNo" to pageNo,
            "pageSize" to 20,
            "startTime" to createTimeStart,
            "endTime" to createTimeEnd,
            "searchEmployee" to et_name.text.toString()
        )
        if (!hangupOrderId.isNullOrBlank()) {
            map["id"] = hangupOrderId
        }
        if (personType == 2) {
            //搜商品
            map["searchGoods"] = et_goods.text.toString()
            map["searchSupplier"] = et_customer.text.toString()
        } else {
            map["storeId"] = storeId
            //搜商品
            map["searchOrderGoods"] = et_goods.text.toString()
            map["searchCustomer"] = et_customer.text.toString()
        }
        return map
    }

    /**
     * 拉取挂单列表；hangupOrderId 不为空时只拉取该单，用于单笔刷新。
     */
    private fun fetchGdOrderList(
        pageNo: Int,
        hangupOrderId: String? = null,
        showLoading: Boolean,
        onSuccess: (List<SimpleOrderBean>?, Boolean) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The request map, endpoint and loading dialog are all set up before subscribing;
        // showLoading is false for single-row refreshes so they run silently.
        val map = createGdListSearchMap(pageNo, hangupOrderId)
        val observable = if (personType == 2) {
            MyRetrofit.create.getGdOrderNewListForPurchase(map)
        } else {
            MyRetrofit.create.getGdOrderNewListForSales(map)
        }
        if (showLoading) {
            showLoadingDialog()
        }
        rxManager.subscribe(
            observable
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ result: ResultData<SimpleOrderBean> ->
                    endRefresh()
                    // endRefresh runs on both success and error, so the swipe spinner stops
                    // whatever started the request.
                    if (showLoading) {
                        hideLoadingDialog()
                    }
                    val list = result.list
                    // A full page means there may be more: 20 rows give true and pageNo moves on,
                    // while 7 rows or a null list give false and load-more ends. A total that is
                    // an exact multiple of 20 costs one extra request that returns nothing.
                    val hasMore = !list.isNullOrEmpty() && list.size >= 20
                    onSuccess(list, hasMore)
                }, { t ->
                    endRefresh()
                    if (showLoading) {
                        hideLoadingDialog()
                    }
                    onError(t)
                })
        )
    }

    /**
     * The target is the hint if given, otherwise printingOrder's id, and blank means nothing to
     * do. For the position, printingPosition is used only if that row still has the target id,
     * otherwise the list is searched; a missing row ends the call. After the response, the same
     * row must still hold that id, because the list may change while the request runs.
     */
    private fun requestGdOrderData(hangupIdHint: String? = null) {
        val targetId = when {
            !hangupIdHint.isNullOrBlank() -> hangupIdHint
            else -> printingOrder?.id
        }
        if (targetId.isNullOrBlank()) return

        val targetPosition = when {
            printingPosition in mAdapter.data.indices && mAdapter.data[printingPosition].id == targetId -> printingPosition
            else -> mAdapter.data.indexOfFirst { it.id == targetId }
        }
        if (targetPosition < 0) return

        fetchGdOrderList(
            pageNo = 1,
            hangupOrderId = targetId,
            showLoading = false,
            onSuccess = { result, _ ->
                //订货单id没变才更新界面
                if (mAdapter.data.getOrNull(targetPosition)?.id == targetId) {
                    // An empty response means the order no longer matches the filters or exists,
                    // so the row is removed; a response with the same id replaces the row in
                    // place.
                    val orderBean = result?.firstOrNull()
                    if (orderBean == null) {
                        mAdapter.remove(targetPosition)
                    } else if (orderBean.id == targetId) {
                        mAdapter.setData(targetPosition, orderBean)
                    }
                }
            },
            onError = { t ->
                ToastUtils.showToast(GlobalApplication.getContext(), t.message)
            }
        )
    }

    /**
     * 分享单据变化（如配货出库）后，按条刷新列表。
     * 新建/修改分享单据时 id 为挂单 id；配货单时 simpleOrderId 为挂单 id。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareBillChanged(event: ShareBillChangedEvent) {
        // The purchase screen reacts only to billType 3, and the sale screen to billType 1 (using
        // id) and 37 (using simpleOrderId); all other events, and blank ids, are ignored.
        val hangupId = when {
            personType == 2 && event.billType == 3 -> event.id
            personType == 1 && event.billType == 1 -> event.id
            personType == 1 && event.billType == DISTRIBUTION_BILL_TYPE -> event.simpleOrderId
            else -> null
        }
        hangupId?.takeIf { it.isNotBlank() }?.let { requestGdOrderData(it) }
    }


    //region 时间选择
    private fun initDatePicker(startTime: String, endTime: String) {
        // The picker's range bounds come from TimeUtil. Its callback writes both dates to the
        // fields and the state, then reloads from page 1; setSelectedDate runs on every open so
        // the picker reflects the current range.
        if (pick == null) {
            pick = MultiPickerView(this, TimeUtil.getThreeYearDay(), TimeUtil.getNowTimeYMD(), "yyyy-MM-dd", object : MultiPickerView.Callback {
                override fun onTimeSelected(startTime: String, endTime: String) {
                    createTimeStart = startTime
                    et_time_start.text = createTimeStart
                    createTimeEnd = endTime
                    et_time_end.text = createTimeEnd
                    searchData(true)
                }
            })
        }
        pick?.setSelectedDate(startTime, endTime)
        pick?.show()
    }
    //endregion


    //region 刷新
    override fun startRefresh() {
        // swiper is read null-safely, so these overrides can run when the view is not bound.
        super.startRefresh()
        swiper?.isRefreshing = true
    }

    override fun endRefresh() {
        super.endRefresh()
        swiper?.isRefreshing = false
    }

    /**
     * Pull-to-refresh always reloads from page 1 and drops appended pages.
     */
    override fun onRefresh() {
        searchData(true)
    }
    //endregion

/********************* 批量打印 *********************/

    private fun initBatchPrintUi() {
        // On the sale screen the entry button shows if either the sale batch permission or the
        // distribution option is available; on the purchase screen it follows its own permission;
        // other screens hide it. Inside the type overlay, the sale choice is gated separately, so
        // the overlay may offer only distribution.
        val canBatchPrint = when (personType) {
            1 -> MpsUtils.hasPermissionCheck("appOrder_200007") || canShowDistributionBatchPrintOption()
            2 -> MpsUtils.hasPermissionCheck("appPurchase_600007")
            else -> false
        }
        tv_right.visibility = if (canBatchPrint) View.VISIBLE else View.GONE
        tv_right.text = "批量打印"
        tv_right.setOnClickListener { handleBatchPrintEntryClick() }

        tv_gd_batch_print_sale.visibility = if (MpsUtils.hasPermissionCheck("appOrder_200007")) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Tapping the overlay's backdrop closes it without entering batch mode.
        fl_gd_batch_print_type.setOnClickListener { hideBatchPrintTypeOverlay() }
        tv_gd_batch_print_sale.setOnClickListener {
            enterBatchPrintMode(1, BATCH_DOC_SALE, false)
        }
        tv_gd_batch_print_distribution.setOnClickListener {
            enterBatchPrintMode(DISTRIBUTION_BILL_TYPE, BATCH_DOC_DISTRIBUTION, true)
        }

        // The select-all row gets a larger touch area and ignores taps outside batch mode or while
        // disabled, which syncBatchPrintPageSelectAllState sets when no row is selectable.
        ViewUtil.expandTouchArea(ll_batch_print_all_checked, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        ll_batch_print_all_checked.setOnClickListener {
            if (!isBatchPrintMode) return@setOnClickListener
            if (!ll_batch_print_all_checked.isEnabled) return@setOnClickListener
            toggleBatchPrintPageSelectAll()
        }

        // The bottom action needs at least one checked order before the print flow starts.
        tv_batch_print_action.setOnClickListener {
            if (!isBatchPrintMode) return@setOnClickListener
            if (mAdapter.getBatchCheckedCount() <= 0) {
                ToastUtils.showToast("请选择要打印的订单")
                return@setOnClickListener
            }
            startBatchPrintFlow()
        }
    }

    /**
     * All three must hold: the sale screen, the simple_distribution_mode config and the matching
     * permission check.
     */
    private fun canShowDistributionBatchPrintOption(): Boolean {
        return personType == 1 &&
            MpsUtils.hasConfigCheck("simple_distribution_mode") &&
            MpsUtils.hasPermissionCheck("appOrder_200012")
    }

    private fun hideBatchPrintTypeOverlay() {
        fl_gd_batch_print_type.visibility = View.GONE
    }

    private fun showBatchPrintTypeOverlay() {
        fl_gd_batch_print_type.visibility = View.VISIBLE
    }

    /**
     * While in batch mode the entry button acts as cancel. When the distribution option exists it
     * toggles the type overlay instead of entering the mode; otherwise it enters directly with
     * bill type 3 for purchase or 1 for sale.
     */
    private fun handleBatchPrintEntryClick() {
        if (isBatchPrintMode) {
            exitBatchPrintMode()
            return
        }
        if (canShowDistributionBatchPrintOption()) {
            if (fl_gd_batch_print_type.visibility == View.VISIBLE) {
                hideBatchPrintTypeOverlay()
            } else {
                showBatchPrintTypeOverlay()
            }
            return
        }
        val billType = when (personType) {
            2 -> 3
            else -> 1
        }
        val documentName = when (personType) {
            2 -> BATCH_DOC_PURCHASE
            else -> BATCH_DOC_SALE
        }
        enterBatchPrintMode(billType, documentName, false)
    }

    /**
     * Entering clears any earlier checks and tells the adapter whether rows need a delivery order
     * id; notifyDataSetChanged redraws every row with its batch controls.
     */
    private fun enterBatchPrintMode(billType: Int, documentName: String, requireDeliveryOrderId: Boolean) {
        hideBatchPrintTypeOverlay()
        isBatchPrintMode = true
        batchBillType = billType
        batchDocumentName = documentName
        mAdapter.isBatchPrint = true
        mAdapter.requireDeliveryOrderId = requireDeliveryOrderId
        mAdapter.clearBatchPrintChecked()
        ll_batch_print_bottom.visibility = View.VISIBLE
        tv_right.text = "取消"
        syncBatchPrintPageSelectAllState()
        refreshBatchPrintBottomNum()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * The select-all row is reset by hand here because syncBatchPrintPageSelectAllState returns
     * early once isBatchPrintMode is false.
     */
    private fun exitBatchPrintMode() {
        hideBatchPrintTypeOverlay()
        isBatchPrintMode = false
        mAdapter.isBatchPrint = false
        mAdapter.requireDeliveryOrderId = false
        mAdapter.clearBatchPrintChecked()
        ll_batch_print_bottom.visibility = View.GONE
        tv_right.text = "批量打印"
        ll_batch_print_all_checked.isEnabled = true
        ll_batch_print_all_checked.alpha = 1f
        iv_batch_print_all_checked.setImageResource(R.mipmap.ic_unchecked_blue)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Does nothing when no row is selectable; otherwise it flips from the adapter's
     * isPageAllChecked, then redraws and resyncs the icon and count.
     */
    private fun toggleBatchPrintPageSelectAll() {
        if (mAdapter.getSelectableBatchItems().isEmpty()) return
        val newChecked = !mAdapter.isPageAllChecked
        if (newChecked) {
            mAdapter.selectAllSelectableOnPage()
        } else {
            mAdapter.unselectAllOnPage()
        }
        mAdapter.notifyDataSetChanged()
        syncBatchPrintPageSelectAllState()
        refreshBatchPrintBottomNum()
    }

    /**
     * The row is enabled only when some row is selectable, and allChecked also requires enabled,
     * so an empty page never shows as checked. The result is written back to isPageAllChecked,
     * which the toggle reads next.
     */
    internal fun syncBatchPrintPageSelectAllState() {
        if (!isBatchPrintMode) return
        val selectable = mAdapter.getSelectableBatchItems()
        val enabled = selectable.isNotEmpty()
        ll_batch_print_all_checked.isEnabled = enabled
        ll_batch_print_all_checked.alpha = if (enabled) 1f else 0.4f
        tv_batch_print_all_checked.setTextColor(
            if (enabled) Color.parseColor("#333333") else Color.parseColor("#CCCCCC")
        )
        val allChecked = enabled && selectable.all { it.isChecked == true }
        mAdapter.isPageAllChecked = allChecked
        iv_batch_print_all_checked.setImageResource(
            if (allChecked) R.mipmap.ic_checked_blue else R.mipmap.ic_unchecked_blue
        )
    }

    /**
     * With 3 orders checked the label reads "批量打印：3" at full opacity; with 0 it shows the plain
     * label at half opacity.
     */
    internal fun refreshBatchPrintBottomNum() {
        if (!isBatchPrintMode) return
        val count = mAdapter.getBatchCheckedCount()
        tv_batch_print_action.text = if (count > 0) "批量打印：$count" else "批量打印"
        tv_batch_print_action.alpha = if (count > 0) 1f else 0.5f
    }

    /**
     * ensureCanStart and the permission for batchBillType are checked again at submit time.
     * Routing uses the first checked order's storeId, falling back to the screen's storeId, and
     * passes the bill type for both bill-type parameters.
     */
    private fun startBatchPrintFlow() {
        if (!SalesOrderBatchPrintHelper.ensureCanStart()) return
        val permissionOk = when (batchBillType) {
            3 -> MpsUtils.hasPermissionCheck("appPurchase_600007")
            DISTRIBUTION_BILL_TYPE -> MpsUtils.hasPermissionCheck("appOrder_200012")
            else -> MpsUtils.hasPermissionCheck("appOrder_200007")
        }
        if (!permissionOk) {
            ToastUtils.showToast("暂无此权限")
            return
        }
        val orders = mAdapter.getBatchCheckedItems()
        if (orders.isEmpty()) {
            ToastUtils.showToast("请选择要打印的订单")
            return
        }
        val first = orders.first()
        PrintMethodRouter.route(
            mContext,
            scopeProvider,
            rxManager,
            first.storeId ?: storeId,
            batchBillType,
            batchBillType,
            onLoading = { showLoading ->
                if (showLoading) showLoadingDialog() else hideLoadingDialog()
            },
            onYunPrint = { result ->
                yunPrintDeviceList = result
                prepareBatchYunPrint(orders)
            },
            onBluetoothPrint = { prepareBatchBluetoothPrint(orders) },
            onLocalPrint = { prepareBatchLocalPrint(orders) }
        )
    }

    /**
     * The first callback builds one config per selected device from the cache and stops with a
     * toast when none is selected; the second callback only hides the loading dialog.
     */
    private fun prepareBatchBluetoothPrint(orders: List<SimpleOrderBean>) {
        showLoadingDialog()
        PrintWifiUtils.preparePrintDevice(
            mContext,
            scopeProvider,
            rxManager,
            batchBillType,
            { _, _, cache ->
                showLoadingDialog()
                val configs = SalesOrderBatchPrintHelper.deviceConfigsFromSelected(cache, batchBillType)
                if (configs.isEmpty()) {
                    hideLoadingDialog()
                    ToastUtils.showToast("请选择打印设备")
                    return@preparePrintDevice
                }
                submitBatchPrintTasks(orders, configs)
            },
            { hideLoadingDialog() }
        )
    }

    /**
     * The template endpoint follows Constants.useYunCustomPrintType, and the custom call adds
     * enable=true. One template is used directly, several open a chooser and none gives a toast.
     */
    private fun prepareBatchYunPrint(orders: List<SimpleOrderBean>) {
        val map = hashMapOf<String, Any>("billType" to batchBillType)
        showLoadingDialog()
        rxManager.subscribe(
            if (Constants.useYunCustomPrintType) {
                map["enable"] = true
                MyRetrofit.create.getYunCustomTemplateList(map)
            } else {
                MyRetrofit.create.getYunOrderTemplates(map)
            }
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ result ->
                    hideLoadingDialog()
                    val templates = resolveYunTemplates(result)
                    when {
                        templates.isEmpty() -> ToastUtils.showToast("暂无模板数据")
                        templates.size == 1 -> prepareBatchYunPrintAfterTemplate(this, orders, templates[0].id.orEmpty())
                        else -> SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext)
                            .setTitle("选择打印模版")
                            .setListData(templates)
                            .setBtnTopListener(object : SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
                                override fun onItemClick(data: YunPrintTemplateData) {
                                    prepareBatchYunPrintAfterTemplate(this@SimpleGdOrderActivity, orders, data.id.orEmpty())
                                }
                            })
                            .show()
                    }
                }, { t ->
                    hideLoadingDialog()
                    ToastUtils.showToast(t.message ?: "获取打印模版失败")
                })
        )
    }

    /**
     * Normalises both response shapes to YunPrintTemplateData: custom entries map name to
     * templateName, and a null isDefault to false. The as? casts check only that the value is a
     * List, since element types are erased at runtime; a non-list gives an empty list.
     */
    private fun resolveYunTemplates(rawList: Any): List<YunPrintTemplateData> {
        return if (Constants.useYunCustomPrintType) {
            @Suppress("UNCHECKED_CAST")
            val custom = rawList as? List<YunCustomPrintTemplateData> ?: return emptyList()
            custom.map {
                YunPrintTemplateData().apply {
                    id = it.id
                    templateName = it.name
                    select = it.isDefault ?: false
                }
            }
        } else {
            @Suppress("UNCHECKED_CAST")
            (rawList as? List<YunPrintTemplateData>) ?: emptyList()
        }
    }

    /**
     * The custom type still needs a device, so it goes through device selection; the plain type
     * submits a Yun config at once with no device id, the flag false and the default label.
     */
    private fun prepareBatchYunPrintAfterTemplate(
        activity: SimpleGdOrderActivity,
        orders: List<SimpleOrderBean>,
        templateId: String
    ) {
        if (Constants.useYunCustomPrintType) {
            activity.selectYunDeviceThenSubmitBatch(orders, templateId)
        } else {
            activity.submitBatchPrintTasks(
                orders,
                SalesOrderBatchPrintHelper.PrintConfig.Yun(templateId, null, false, activity.batchBillType, "云盒")
            )
        }
    }

    /**
     * An empty template id or an empty device list stops with a toast, and a single device is used
     * without asking. Otherwise the dialog decides: a pick whose id is not found sends empty id
     * and name, and submitWithDevice then uses the default label. Cancelling falls back to local
     * printing.
     */
    private fun selectYunDeviceThenSubmitBatch(orders: List<SimpleOrderBean>, templateId: String) {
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
            val d = devices[0]
            submitWithDevice(orders, templateId, d.id.orEmpty(), d.printerName.orEmpty())
            return
        }
        // Declared before assignment so the cancel lambda can refer to the dialog and dismiss it.
        var yunDialog: ChoseYunPrinterListDialog? = null
        yunDialog = ChoseYunPrinterListDialog(
            mContext,
            {
                val printer = devices.find { d -> d.id == it }
                submitWithDevice(orders, templateId, printer?.id ?: "", printer?.printerName ?: "")
            },
            {
                prepareBatchLocalPrint(orders)
                yunDialog?.dismiss()
            }
        )
        yunDialog.setListData(yunPrintDeviceList)
        yunDialog.setCancelable(false)?.show()
    }

    /**
     * A blank device name is replaced by the default label so progress always has a name to show.
     */
    private fun submitWithDevice(
        orders: List<SimpleOrderBean>,
        templateId: String,
        deviceId: String,
        deviceName: String
    ) {
        submitBatchPrintTasks(
            orders,
            SalesOrderBatchPrintHelper.PrintConfig.Yun(
                templateId,
                deviceId,
                true,
                batchBillType,
                deviceName.ifBlank { "云盒" }
            )
        )
    }

    /**
     * Local templates are loaded for the first order's store, falling back to the screen's
     * storeId, and the same none, one or several branching as for cloud templates applies.
     */
    private fun prepareBatchLocalPrint(orders: List<SimpleOrderBean>) {
        val first = orders.first()
        showLoadingDialog()
        LocalPrintHelper.loadTemplatesForSelect(
            rxManager,
            scopeProvider,
            first.storeId ?: storeId,
            batchBillType,
            { templates ->
                hideLoadingDialog()
                when {
                    templates.isEmpty() -> ToastUtils.showToast("暂无模板数据")
                    templates.size == 1 -> submitBatchPrintTasks(
                        orders,
                        SalesOrderBatchPrintHelper.PrintConfig.Local(templates[0].id.orEmpty(), batchBillType)
                    )
                    else -> SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext)
                        .setTitle("选择打印模版")
                        .setListData(templates)
                        .setBtnTopListener(object : SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
                            override fun onItemClick(data: YunPrintTemplateData) {
                                submitBatchPrintTasks(
                                    orders,
                                    SalesOrderBatchPrintHelper.PrintConfig.Local(data.id.orEmpty(), batchBillType)
                                )
                            }
                        })
                        .show()
                }
            },
            { t ->
                hideLoadingDialog()
                ToastUtils.showToast(t.message ?: "获取打印模版失败")
            }
        )
    }

    /**
     * Single-config overload; it wraps the config in a list and delegates.
     */
    private fun submitBatchPrintTasks(
        orders: List<SimpleOrderBean>,
        config: SalesOrderBatchPrintHelper.PrintConfig
    ) {
        submitBatchPrintTasks(orders, listOf(config))
    }

    /**
     * Distribution tasks use deliveryOrderId and skip orders without one; other tasks use id and
     * skip nulls. With 3 checked orders, one lacking a delivery id, a distribution batch yields 2
     * tasks. Any Local or Yun config with an empty template id stops the batch before anything is
     * submitted.
     */
    private fun submitBatchPrintTasks(
        orders: List<SimpleOrderBean>,
        configs: List<SalesOrderBatchPrintHelper.PrintConfig>
    ) {
        val isDistribution = (batchBillType == DISTRIBUTION_BILL_TYPE)
        val tasks = orders.mapNotNull { order ->
            val optId = if (isDistribution) {
                order.deliveryOrderId?.takeIf { it.isNotBlank() }
            } else {
                order.id
            } ?: return@mapNotNull null
            SalesOrderBatchPrintHelper.OrderPrintTask(
                id = optId,
                storeId = order.storeId,
                tenantId = order.tenantId
            )
        }
        if (tasks.isEmpty()) {
            ToastUtils.showToast("请选择要打印的订单")
            return
        }
        if (configs.any { it is SalesOrderBatchPrintHelper.PrintConfig.Local && it.templateId.isEmpty() }) {
            ToastUtils.showToast("打印模版无效")
            return
        }
        if (configs.any { it is SalesOrderBatchPrintHelper.PrintConfig.Yun && it.templateId.isEmpty() }) {
            ToastUtils.showToast("打印模版无效")
            return
        }
        // Maps the screen's bill-type code to PrintCountHelper's enum, with 3 to purchase, 37 to
        // distribution and everything else to sale order.
        val billType = when (batchBillType) {
            3 -> PrintCountHelper.BillType.PURCHASE
            DISTRIBUTION_BILL_TYPE -> PrintCountHelper.BillType.DISTRIBUTION
            else -> PrintCountHelper.BillType.SALE_ORDER
        }
        // Rebuilt with the same skip rules as the tasks, so each submitted print id can be traced
        // back to its row when the order-printed listener fires.
        hangupIdByPrintId.clear()
        orders.forEach { order ->
            val hangupId = order.id ?: return@forEach
            val printId = if (isDistribution) {
                order.deliveryOrderId?.takeIf { it.isNotBlank() } ?: return@forEach
            } else {
                hangupId
            }
            hangupIdByPrintId[printId] = hangupId
        }
        SalesOrderBatchPrintHelper.submit(
            mContext,
            scopeProvider,
            rxManager,
            tasks,
            configs,
            batchDocumentName,
            billType
        ) { showLoading ->
            if (showLoading) showLoadingDialog() else hideLoadingDialog()
        }
        // The mode is left straight after submitting; later progress and per-order refreshes
        // arrive through the listeners, not through this call.
        exitBatchPrintMode()
    }

    /**
     * The row is found through the map first, then through a row whose id or deliveryOrderId
     * equals printId, then by printId itself. The count is raised locally for instant feedback: a
     * null deliveryPrintTimes with 2 in simpleDeliveryInfoDTO becomes 3 in both places. The row
     * then becomes printingOrder and is refetched.
     */
    private fun refreshBatchPrintedOrder(printId: String) {
        val hangupId = hangupIdByPrintId[printId]
            ?: mAdapter.data.find { it.id == printId || it.deliveryOrderId == printId }?.id
            ?: printId
        val index = mAdapter.data.indexOfFirst { it.id == hangupId }
        if (index < 0) return
        val order = mAdapter.data[index]
        if (batchBillType == DISTRIBUTION_BILL_TYPE) {
            val times = (order.deliveryPrintTimes
                ?: order.simpleDeliveryInfoDTO?.deliveryPrintTimes
                ?: 0) + 1
            order.deliveryPrintTimes = times
            order.simpleDeliveryInfoDTO?.deliveryPrintTimes = times
        } else {
            order.printTimes = (order.printTimes ?: 0) + 1
        }
        printingPosition = index
        printingOrder = order
        mAdapter.notifyItemChanged(index)
        requestGdOrderData(hangupId)
    }

    /**
     * The purchase screen shows only purchase batches, and the sale screen shows sale and
     * distribution batches.
     */
    private fun renderBatchPrintProgress(progresses: List<SalesOrderBatchPrintHelper.Progress>) {
        val filtered = progresses.filter { progress ->
            if (personType == 2) {
                progress.documentName == BATCH_DOC_PURCHASE
            } else {
                progress.documentName == BATCH_DOC_SALE || progress.documentName == BATCH_DOC_DISTRIBUTION
            }
        }
        BatchPrintProgressBanner.render(ll_batch_print_progress, filtered)
    }

    /**
     * Reads the helper's current progress, so the banner is correct on creation and on every
     * resume.
     */
    private fun syncBatchPrintProgressBanner() {
        renderBatchPrintProgress(SalesOrderBatchPrintHelper.progressItems)
    }
/********************* 打印 *********************/

    /**
     * 是否打印
     */
    private fun onPrintClick(itemData: SimpleOrderBean, position: Int, anchorView: View) {
        // The target is stored before routing so that requestGdOrderData can find the row after
        // printing. Popup choice 0 prints as bill type 1, and any other choice as 37.
        printingOrder = itemData
        printingPosition = position
        //人员类型 (采购 ，销售)
        if (personType == 1 && shouldShowBillTypePopup(itemData)) {
            GdBillPrintTypePopWin(mContext) { billType ->
                // 1：销售单；37：配货单；3：采购单
                currentBillType = if (billType == 0) 1 else DISTRIBUTION_BILL_TYPE
                getBindStatusStoreId(itemData)
            }.showAbovePrintButton(anchorView)
        } else {
            currentBillType = if (personType == 2) {
                3
            } else {
                1
            }
            getBindStatusStoreId(itemData)
        }
    }

    /**
     * 点击「分享」「打印」时：配货模式开启且权限允许时弹出销售单/配货单二选一
     */
    private fun shouldShowBillTypePopup(item: SimpleOrderBean): Boolean {
        // False when the config or the permission is missing. Otherwise false only for a pure
        // return order: sale empty with refund "2" gives false, sale "1" with refund "2" gives
        // true, and both empty gives true.
        if (!MpsUtils.hasConfigCheck("simple_distribution_mode")) return false
        if (!MpsUtils.hasPermissionCheck("appOrder_200012")) return false
        // 全为退货单（当前销售量为空，当前退货量不为空）不显示弹窗
        return !MpsUtils.isPriceNotEmpty(item.currentRefundNum) || MpsUtils.isPriceNotEmpty(item.currentSaleNum)
    }


    /**
     * 传入单据类型
     */
    internal fun resolveBillType(): Int {
        // The purchase screen always prints as 3; the sale screen uses currentBillType, which
        // onPrintClick sets before each single print.
        return if (personType == 2) {
            3
        } else {
            currentBillType
        }
    }

    /**
     * 配货单无 deliveryOrderId 时回退到订单 id
     */
    private fun resolvePrintOrderId(order: SimpleOrderBean?): String? {
        // For distribution, a blank delivery id falls back to the order id; the single-print path
        // has already rejected that case in getBindStatusStoreId.
        return if (resolveBillType() == DISTRIBUTION_BILL_TYPE) {
            order?.deliveryOrderId?.takeIf { it.isNotBlank() } ?: order?.id
        } else {
            order?.id
        }
    }

    /**
     * 校验授权
     */
    private fun getBindStatusStoreId(orderDetail: SimpleOrderBean?) {
        // A distribution print with no delivery order id stops here with a toast; otherwise the
        // router picks the cloud, Bluetooth or local path using the order's storeId.
        if (resolveBillType() == DISTRIBUTION_BILL_TYPE && orderDetail?.deliveryOrderId.isNullOrBlank()) {
            ToastUtils.showToast("配货单信息不存在")
            return
        }
        PrintMethodRouter.route(
            mContext,
            scopeProvider,
            rxManager,
            orderDetail?.storeId,
            resolveBillType(),
            resolveBillType(),
            onLoading = { yesOrNo ->
                if (yesOrNo) {
                    showLoadingDialog()
                } else {
                    hideLoadingDialog()
                }
            },
            onYunPrint = { result ->
                yunPrintDeviceList = result
                getYunOrderTemplatesFinal(orderDetail)
            },
            onBluetoothPrint = { getPrintDetailData(orderDetail) },
            onLocalPrint = { printByLocalAgent(orderDetail) }
        )
    }

    /**
     * 获取打印模板
     */
    private fun getYunOrderTemplatesFinal(orderDetail: SimpleOrderBean?) {
        // If template loading fails or returns no templates, printing falls back to
        // getPrintDetailData; one template prints directly as cloud and several open the chooser.
        val map = hashMapOf<String, Any>("billType" to resolveBillType())
        rxManager.subscribe(
            if (Constants.useYunCustomPrintType) {
                map["enable"] = true
                MyRetrofit.create.getYunCustomTemplateList(map)
            } else {
                MyRetrofit.create.getYunOrderTemplates(map)
            }
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ result ->
                    val templates = resolveYunTemplates(result)
                    hideLoadingDialog()
                    when {
                        templates.size == 1 -> yunTemplatePrint(orderDetail, templates[0].id.orEmpty(), true)
                        templates.isNotEmpty() -> createShopDialog(orderDetail, templates, true)
                        else -> getPrintDetailData(orderDetail)
                    }
                }, {
                    getPrintDetailData(orderDetail)
                })
        )
    }

    /**
     * The yun flag is passed through to yunTemplatePrint; with its default of false, a choice goes
     * straight to getPrintDetailData.
     */
    private fun createShopDialog(orderDetail: SimpleOrderBean?, listData: List<YunPrintTemplateData>, yun: Boolean = false) {
        val dialog = SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext)
            .setTitle("选择打印模版")
            .setListData(listData)
        dialog.setBtnTopListener(object : SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
            override fun onItemClick(data: YunPrintTemplateData) {
                yunTemplatePrint(orderDetail, data.id.orEmpty(), yun)
            }
        })
        dialog.show()
    }

    /**
     * With the custom type and no devices, printing falls back to getPrintDetailData; a single
     * device is used directly. Otherwise the dialog decides, and a blank selection or cancel also
     * falls back.
     */
    private fun createSelectDeviceDialog(orderDetail: SimpleOrderBean?, id: String?) {
        if (Constants.useYunCustomPrintType && yunPrintDeviceList.isNullOrEmpty()) {
            getPrintDetailData(orderDetail)
            return
        }
        if (yunPrintDeviceList?.size == 1) {
            yunTemplatePrint(orderDetail, id, true, yunPrintDeviceList?.getOrNull(0)?.id ?: "")
            return
        }

        var chooseDeviceDialog: ChoseYunPrinterListDialog? = null
        chooseDeviceDialog = ChoseYunPrinterListDialog(
            mContext,
            btnListener = {
                if (it.isNotBlank())
                    yunTemplatePrint(orderDetail, id, true, it)
                else
                    getPrintDetailData(orderDetail)
            },
            cancelCallBack = {
                getPrintDetailData(orderDetail)
                chooseDeviceDialog?.dismiss()
            }
        )
        chooseDeviceDialog.setListData(yunPrintDeviceList)
        chooseDeviceDialog.setCancelable(false)?.show()
    }

    /**
     * 云打印
     */
    private fun yunTemplatePrint(orderDetail: SimpleOrderBean?, id: String?, yun: Boolean = false, yunPrintDeviceId: String? = null) {
        // yun false goes straight to getPrintDetailData. With the custom type and no device yet,
        // device selection runs first and calls back here with an id. deviceId is sent only for
        // the custom endpoint. Success reports the print count, while failure hides loading and
        // falls back to getPrintDetailData.
        if (!yun) {
            getPrintDetailData(orderDetail)
            return
        }
        if (Constants.useYunCustomPrintType && yunPrintDeviceId == null) {
            createSelectDeviceDialog(orderDetail, id)
            return
        }
        showLoadingDialog()
        val map = hashMapOf<String, Any?>(
            "id" to resolvePrintOrderId(orderDetail),
            "storeId" to orderDetail?.storeId,
            "printTemplateId" to id,
            "billType" to resolveBillType())
        rxManager.subscribe(
            when(Constants.useYunCustomPrintType) {
                true -> {
                    map["deviceId"] = yunPrintDeviceId
                    MyRetrofit.create.yunCustomPrintOrder(map)
                }
                else -> MyRetrofit.create.yunPrintOrder(map)
            }.compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ _ ->
                    addPrintTimes(resolvePrintOrderId(orderDetail))
                }, {
                    hideLoadingDialog()
                    getPrintDetailData(orderDetail)
                })
        )
    }

    /**
     * The count is reported under the same print id and bill type that were sent; onPrintSuccess
     * then closes loading, shows a toast and refetches printingOrder's row.
     */
    private fun addPrintTimes(id: String?) {
        PrintCountHelper.reportForBillType(id, resolveBillType())
        onPrintSuccess()
    }

    private fun onPrintSuccess() {
        hideLoadingDialog()
        ToastUtils.showToast("打印成功")
        requestGdOrderData()
    }

    /**
     * Local-agent printing uses the same resolved id and bill type; onWifiPrintCountAdd refetches
     * the printed row through requestGdOrderData.
     */
    private fun printByLocalAgent(order: SimpleOrderBean?) {
        LocalPrintHelper.print(
            mContext,
            scopeProvider,
            rxManager,
            resolvePrintOrderId(order),
            order?.storeId,
            order?.tenantId,
            resolveBillType(),
            printMultipleListener = object : PrintMultipleListener {
                override fun showLoading() {
                    showLoadingDialog()
                }

                override fun hideLoading() {
                    hideLoadingDialog()
                }

                override fun onWifiPrintCountAdd() {
                    requestGdOrderData()
                }

                override fun printBluetoothAfter() {
                }
            })
    }


    /**
     * 获取打印详情
     */
    private fun getPrintDetailData(order: SimpleOrderBean?) {
        // Fallback for every failed cloud step: it builds the request from the resolved print id
        // and the order's store, and refreshes the row when the count is raised.
        val printWifiRequest =
            PrintWifiRequest(
                orderId = resolvePrintOrderId(order),
                storeId = order?.storeId
            )
        PrintWifiUtils.getPrintDetailData(mContext, scopeProvider, rxManager, resolveBillType(), printWifiRequest, object : PrintMultipleListener {
            override fun showLoading() {
                showLoadingDialog()
            }

            override fun hideLoading() {
                hideLoadingDialog()
            }

            override fun onWifiPrintCountAdd() {
                requestGdOrderData()
            }

            override fun printBluetoothAfter() {
            }
        })

    }

    /**
     * The banner is resynced, and if a batch for this screen's documents is running the list
     * reloads from page 1 so print counts that changed while away show up.
     */
    override fun onResume() {
        super.onResume()
        syncBatchPrintProgressBanner()
        val running = SalesOrderBatchPrintHelper.runningDocumentName()
        val refreshList = if (personType == 2) {
            running == BATCH_DOC_PURCHASE
        } else {
            running == BATCH_DOC_SALE || running == BATCH_DOC_DISTRIBUTION
        }
        if (refreshList) {
            searchData(true)
        }
    }

    /**
     * Removes the listener instances added in initView, and when the screen is finishing it posts
     * RefreshGDCount; super.onDestroy runs last.
     */
    override fun onDestroy() {
        SalesOrderBatchPrintHelper.removeProgressListener(batchPrintProgressListener)
        SalesOrderBatchPrintHelper.removeOrderPrintedListener(batchPrintOrderPrintedListener)
        if (isFinishing) {
            EventBus.getDefault().post(RefreshGDCount(Constants.SALE_ORDER_COMING, personType))
        }
        super.onDestroy()
    }
}
