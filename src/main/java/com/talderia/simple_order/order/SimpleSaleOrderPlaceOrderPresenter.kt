/*
 * Drives a sales order entry screen: it turns view actions into model or Retrofit requests run
 * through RxSchedulers, writes the results back into the mutable SimpleOrderBean and its
 * ProductBean rows, and asks the view to redraw. Submission is a chain of checks: spec-name
 * validation and a server unit check, then an optional stock check, then an optional cost-price
 * check. Each step either shows a dialog, whose after* handler edits the rows, or moves on to the
 * next step, ending in startPayCenter. Late responses are dropped in two ways: a draft version
 * snapshot taken from the view (customer detail, last buy price), or session and request counters
 * plus focus and keyword checks (product search). Row amounts are recomputed through getTransMoney
 * with the precision held in roundMode, and resetTotalPrice re-sums quantities and the receivable
 * amount after edits.
 */
package com.talderia.simple_order.order

import com.alibaba.ha.adapter.service.tlog.TLogService
import com.peltafen.common.base.mvp.BasePresenter
import com.peltafen.common.extensions.subscribeOf
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.http.module.RestError
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.CustBean
import com.talderia.core.data.OrderProductBean
import com.talderia.core.data.PricePrecision
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductCheckBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.core.dialog.BtnMsgSingleListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.RecentlyOrderInfoMatcher
import com.talderia.core.utils.SimpleArith
import com.talderia.core.utils.numAddStr
import com.talderia.core.utils.numMulStr
import com.talderia.core.utils.productBeanToOrderProduct
import com.talderia.core.utils.productBeanToOrderProductForSubmit
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.talderia.simple_order.form.SimpleGoodsList

import io.reactivex.disposables.CompositeDisposable

class SimpleSaleOrderPlaceOrderPresenter<T> : BasePresenter<SimpleOrderModel, SimpleSaleOrderPlaceOrderFragment<T>>() {

    /**
     * Read once when the presenter is built; its round and scale feed getTransMoney, so replacing
     * it affects only amounts computed afterwards.
     */
    var roundMode: PricePrecision = MpsUtils.getPricePrecision()
    /**
     * Next customer-search page; custSearch resets it to 1 on a first search and advances it only
     * after a page arrives, so a failed request repeats the same page on the next call.
     */
    var pageNo = 1
    /**
     * Paging counter for searchProductByCode, handled like pageNo and also reported in the debug
     * snapshot.
     */
    var productPageNo = 1
    /**
     * Holds the subscription of the spec or product search in flight; each search clears it before
     * adding its own, and CompositeDisposable.clear disposes what was there, so a superseded
     * request never reaches its callbacks.
     */
    private val productSearchDisposable = CompositeDisposable()
    /**
     * Raised by invalidateProductSearchSession; a product search response whose captured session
     * differs from this value is dropped.
     */
    private var productSearchSessionId = 0L
    /**
     * Incremented by each searchProductByCode call, so only the response of the newest request
     * passes the staleness check.
     */
    private var productSearchRequestId = 0L
    /**
     * Only used in log lines, so the start, drop and response entries of one request can be
     * matched up.
     */
    private var productSearchTraceId = 0L
    /**
     * Set true when a product search starts and false on invalidation; the success callback checks
     * it again, so a popup closed mid-request stays closed.
     */
    private var productSearchPopupEnabled = false

    /**
     * 扫码记录id，随挂单请求一并提交
     */
    var scanRecordId: String? = null

    override fun getModel(): SimpleOrderModel {
        return SimpleOrderModel()
    }

    /**
     * Multiplies price by quantity with numMulStr, using roundMode.round and roundMode.scale, then
     * passes the product through MpsUtils.changeValue; for example "2.5" and "3" give a product of
     * 7.5 before that formatting.
     */
    fun getTransMoney(unitPrice: String?, num: String?): String {
        return MpsUtils.changeValue(numMulStr(unitPrice, num, roundMode.round, roundMode.scale))
    }

    /**
     * Only rows with both a price and a quantity are recomputed; rows missing either keep whatever
     * transMoney they already had, and a null order or list does nothing.
     */
    fun checkPricePrecision(orderDetail: SimpleOrderBean?) {
        orderDetail?.orderDetailList?.forEach {
            if (!it.unitPrice.isNullOrEmpty() && !it.num.isNullOrEmpty()) {
                it.transMoney = getTransMoney(it.unitPrice, it.num)
            }
        }
    }

    override fun onDataStart() {

    }

    fun custSearch(combineKey: String, isFirst: Boolean) {
        // A first search restarts paging at 1; later calls fetch the next page with the same key.
        if (isFirst) {
            pageNo = 1
        }
        mIModel?.custSearch(combineKey, pageNo)
            ?.compose(RxSchedulers.compose())
            ?.subscribeOf({
                mIView?.onFailed(it)
            }) {
                // The page list is cast unchecked to List<T>, so T has to match the element type
                // the view expects for popup type 1; isFirst is passed through unchanged.
                mIView?.showSearchPop(1, it.list as List<T>, isFirst)
                pageNo++
            }
    }

    fun addressSearch(searchParam: String, customerId: String) {
        // The query carries the customer, the tenant from MUserManager and the search text;
        // results go to popup type 7 and are always sent as a first page.
        val map = HashMap<String, Any?>()
        map["customerId"] = customerId
        map["tenantId"] = MUserManager.getTenantId()
        map["searchParam"] = searchParam
        MyRetrofit.create.addressSearch(map)
            .compose(RxSchedulers.compose())
            .subscribeOf({
                mIView?.onFailed(it)
            }) {
                mIView?.showSearchPop(7, it as List<T>, true)
            }
    }

    /**
     * 地址搜索（非列表弹窗模式）
     */
    fun addressSearch2(
        searchParam: String,
        customerId: String,
        callback: ((String) -> Unit)? = null
    ) {
        val map = HashMap<String, Any?>()
        map["customerId"] = customerId
        map["tenantId"] = MUserManager.getTenantId()
        map["searchParam"] = searchParam
        MyRetrofit.create.addressSearch(map)
            .compose(RxSchedulers.compose())
            .subscribeOf({
                // Errors go to a toast rather than to the view: error code "600" gets a fixed
                // message and any other error shows the server's msg.
                val errorMsg = if (it.errorCode == "600") "没有搜索到相关数据" else it.msg
                ToastUtils.showToast(errorMsg)
            }) {
                // Only the first result's address is handed on, with a null address turned into an
                // empty string; an empty or null result, or no callback, does nothing.
                if (callback != null && !it.isNullOrEmpty()) {
                    callback.invoke(it[0].address.orEmpty())
                }
            }
    }

    fun getStaffData() {
        // Loads staff data for the signed-in user id; success is handled by a StaffDataCallback
        // built with false and this presenter.
        val userID = MUserManager.getUserID()
        mIModel?.getModifyStaffData(userID)
            ?.compose(RxSchedulers.compose())
            ?.subscribeOf({
                mIView?.onFailed(it)
            }, StaffDataCallback(false, this))
    }

    fun orderGDSave(orderDetail: SimpleOrderBean?) {
        // Charge amounts that MpsUtils.isPriceNotEmpty rejects are blanked to an empty string
        // before they are submitted.
        orderDetail?.orderChargeDetailList?.forEach {
            if (MpsUtils.isPriceNotEmpty(it.amount).not()) {
                it.amount = ""
            }
        }

        // Sets the caller's bean to status "1" in place; the bean keeps that status after the
        // call, whether the save succeeds or not.
        orderDetail?.orderStatus = "1"
        // mIView!! throws if no view is attached; the view's comeFromEdit flag is passed into the
        // row conversion and also decides below whether the order id is sent.
        val productList = orderDetail?.orderDetailList.productBeanToOrderProductForSubmit(
            orderDetail?.generationRemark,
            false, mIView!!.comeFromEdit
        )

        // Positional constructor call, so each argument has to stay in the slot
        // SimpleOrderRequestBean declares; the null slots are fields this screen leaves unset, and
        // scanRecordId rides along with the request.
        val orderBean = SimpleOrderRequestBean(
            orderDetail?.address,
            orderDetail?.remark,
            orderDetail?.generationRemark,
            orderDetail?.storeId, orderDetail?.customerId, orderDetail?.customerName,
            orderDetail?.customerPhone, null, null, orderDetail?.employeeId,
            orderDetail?.employeeName, null, orderDetail?.hangupOrderId, null, null,
            orderDetail?.smallChangeAmount, orderDetail?.receivableAmount, orderDetail?.orderStatus,
            null, productList, null, orderDetail?.orderChargeDetailList,
            null, orderDetail?.otherAmount, orderDetail?.otherAmountRemark, orderDetail?.gmtCreate,
            null, orderDetail?.uniqueKey, scanRecordId, null, null
        )
        // Only an edit of an existing order sends its id; a new order leaves id unset.
        if (mIView!!.comeFromEdit) {
            orderBean.id = orderDetail?.id
        }

        mIView?.showLoadingDialog()
        mIModel.orderGDSaveForSales(orderBean)
            .compose(RxSchedulers.compose())
            .subscribeOf({
                mIView?.onFailed(it)
            }) {
                val data = it.data
                mIView?.hideLoadingDialog()
                // A save counts as successful only when the response data carries a non-null id;
                // otherwise a failure toast is shown and the page is left as it was.
                if (data == null || data.id == null) {
                    ToastUtils.showToast("挂单失败")
                } else {
                    //本地保留一份代订单负责人
                    KVUtils.get().putString(MUserManager.getOnlyKey() + Constants.SALES_USER_ID_KEY, orderDetail?.employeeId)
                    // Both keys are prefixed with MUserManager.getOnlyKey(), and the values come
                    // from the order just saved.
                    KVUtils.get().putString(MUserManager.getOnlyKey() + Constants.SALES_USER_NAME_KEY, orderDetail?.employeeName)

                    ToastUtils.showToast("挂单成功")
                    // Cleared only after a successful save, so a failed save keeps the scan record
                    // for the next try; the page is then reset and the hung order count reloaded.
                    scanRecordId = null
                    mIView!!.resetPage()
                    getGdOrderListCount()
                }
            }
    }

    /**
     * 获取挂单数量
     */
    fun getGdOrderListCount() {
        // The count request sends an empty map, and the view is updated only when the response
        // data is not null.
        val map = HashMap<String, Any?>()
        mIModel.getGdOrderListCountForSales(map)
            .compose(RxSchedulers.compose())
            .subscribeOf({
                mIView?.onFailed(it)
            }) {
                it.data?.let {
                    mIView!!.setGdListCount(it)
                }
            }
    }

    fun getCustomerDetail(orderDetail: SimpleOrderBean?) {
        // Without a customer id there is nothing to load, so no request is made and the view is
        // left untouched.
        if (orderDetail?.customerId.isNullOrEmpty()) return
        // 在 orderDetail 引用丢失前捕获当前草稿版本；后续回包只能通过这份快照决定要不要落 UI。
        val reqVersion = mIView?.snapshotOrderDraftVersion() ?: 0L
        mIModel?.getCustomerDetail(orderDetail?.customerId)
            ?.compose(RxSchedulers.compose())
            ?.subscribeOf({
                mIView?.onFailed(it)
            }) {
                val currentMIView = mIView
                // A stale version drops the response; with no view attached the check is skipped
                // and the mIView?.setCustData call below simply does nothing.
                if (currentMIView != null && !currentMIView.isOrderDraftVersionValid(reqVersion)) {
                    TLogService.logi(
                        "SimpleSaleOrderPlaceOrderPresenter",
                        "getCustomerDetail",
                        "草稿已变更，忽略过期客户详情回包 reqVersion=$reqVersion"
                    )
                    return@subscribeOf
                }
                mIView?.setCustData(it, true)
            }

    }

    fun hasAttachedView(): Boolean {
        return mIView != null
    }

    /**
     * Clears every row's last-buy data, asks the server for the customer's last prices for the
     * distinct goods ids, and applies sale prices and SKU data per row. Unless the call comes from
     * an order, it also proposes new unit prices in unitPriceNew. It ends either in the
     * price-change dialog or in refreshUI.
     */
    fun getCustomerLastBuyPrice(orderDetail: SimpleOrderBean?, comeFromOrder: Boolean? = false) {
        TLogService.logi(
            "SimpleSaleOrderPlaceOrderPresenter",
            "getCustomerLastBuyPrice",
            "customerId=${orderDetail?.customerId}, comeFromOrder=$comeFromOrder, orderListSize=${orderDetail?.orderDetailList?.size}"
        )
        if (orderDetail == null) return
        // Goods ids are gathered without duplicates in row order while every row, including rows
        // without goods, is cleared; rows A, A, B and one without goods give [A, B].
        val productList = arrayListOf<String?>()
        orderDetail.orderDetailList?.forEach {
            it.clearLastBuyPriceData()
            if (productList.contains(it.goodsId).not()) {
                if (it.goodsId.isNullOrEmpty().not()) {
                    productList.add(it.goodsId)
                }
            }
        }
        TLogService.logi(
            "SimpleSaleOrderPlaceOrderPresenter",
            "getCustomerLastBuyPrice",
            "productListSize=${productList.size}"
        )
        // The request is only worth making with both a customer and at least one goods id;
        // otherwise the page is refreshed with the rows just cleared.
        if (orderDetail.customerId.isNullOrEmpty().not() && productList.isNotEmpty()) {
            TLogService.logi(
                "SimpleSaleOrderPlaceOrderPresenter",
                "getCustomerLastBuyPrice",
                "分支A: 有客户ID且有商品列表，发起网络请求"
            )
            val currentMIView = mIView
            // Without a view there is no loading dialog to show and no version to snapshot, so the
            // method returns without refreshing.
            if (currentMIView == null) {
                TLogService.loge(
                    "SimpleSaleOrderPlaceOrderPresenter",
                    "getCustomerLastBuyPrice",
                    "mIView 为空，跳过上次成交价请求"
                )
                return
            }
            currentMIView.showLoadingDialog()
            // 上次成交价会跨网络等待；这里固化当前草稿的版本号，成功/失败回调里都先校验它是否仍然有效。
            val snapshotOrderDraftVersion = currentMIView.snapshotOrderDraftVersion()
            val map = HashMap<String, Any?>()
            map["customerId"] = orderDetail.customerId
            map["goodsIdList"] = productList
            // orderId is only sent for an order that already has an id.
            if (orderDetail.id.isNullOrEmpty().not()) {
                map["orderId"] = orderDetail.id
            }
            mIModel.getCommodityLastBuyPrice(map)
                .compose(RxSchedulers.compose())
                .subscribeOf({
                    TLogService.logi(
                        "SimpleSaleOrderPlaceOrderPresenter",
                        "getCustomerLastBuyPrice",
                        "⚠️ 网络请求失败，error=${it.msg}"
                    )
                    // The error is reported before the version check, so even a stale failure is
                    // shown; only the refreshUI that follows is skipped when the draft has
                    // changed.
                    mIView?.onFailed(it)
                    val mIView = mIView
                    // Unlike the success path, a missing view does not return here;
                    // mIView?.refreshUI then does nothing.
                    if (mIView != null && !mIView.isOrderDraftVersionValid(
                            snapshotOrderDraftVersion
                        )
                    ) {
                        TLogService.logi(
                            "SimpleSaleOrderPlaceOrderPresenter",
                            "getCustomerLastBuyPrice",
                            "草稿已变更，忽略过期成交价错误回包 reqVersion=$snapshotOrderDraftVersion"
                        )
                        return@subscribeOf
                    }
                    //网络请求失败时，也要把页面显示出来
                    TLogService.logi(
                        "SimpleSaleOrderPlaceOrderPresenter",
                        "getCustomerLastBuyPrice",
                        "错误分支: 调用 refreshUI"
                    )
                    mIView?.refreshUI(orderDetail, comeFromOrder)
                }) {
                    TLogService.logi(
                        "SimpleSaleOrderPlaceOrderPresenter",
                        "getCustomerLastBuyPrice",
                        "✅ 网络请求成功，dataSize=${it.size}"
                    )
                    // The loading dialog is hidden before the staleness check, so a dropped
                    // response still closes it.
                    mIView?.hideLoadingDialog()
                    val mIView = mIView
                    if (mIView == null || !mIView.isOrderDraftVersionValid(
                            snapshotOrderDraftVersion
                        )
                    ) {
                        TLogService.logi(
                            "SimpleSaleOrderPlaceOrderPresenter",
                            "getCustomerLastBuyPrice",
                            "草稿已变更，忽略过期成交价回包 reqVersion=$snapshotOrderDraftVersion"
                        )
                        return@subscribeOf
                    }
                    // Each returned goods copies its id into goodsId before the rows are matched
                    // against the list.
                    it.forEach { goods ->
                        goods.goodsId = goods.id
                    }

                    // Read once per response and passed to RecentlyOrderInfoMatcher.findSku for
                    // every row.
                    val multiSepcFlag = MpsUtils.hasConfigCheck("multi_spec_flag")

                    //处理销售条件和最近售价和最近成交价
                    var needShowPriceChangeDialog = false
                    orderDetail.orderDetailList?.forEach { product ->
                        if (product.goodsId.isNullOrEmpty().not()) {
                            val matchedProduct = RecentlyOrderInfoMatcher.findSku(
                                it,
                                product,
                                multiSepcFlag
                            )
                            // Within the matched SKU, the unit entry is the one whose name equals
                            // the row's current unit name.
                            val matchedRecentlySalePrice = matchedProduct?.simpleGoodsUnitVOList
                                ?.firstOrNull { unit -> unit.unitName == product.unitName }
                            // Config values "0" and "1" copy the matched unit's recent sale price,
                            // which is null when no unit matched. Value "2" clears it and, when a
                            // customer exists and a recent price was found, flags the row with
                            // notFillRecentlySalePriceLocal. Any other value leaves
                            // recentlySalePrice untouched here.
                            when (Constants.systemConfigMap["simple_sale_selection_with_price"]) {
                                "0" -> {
                                    product.recentlySalePrice = matchedRecentlySalePrice?.recentlySalePrice
                                }

                                "1" -> {
                                    product.recentlySalePrice = matchedRecentlySalePrice?.recentlySalePrice
                                }

                                "2" -> {
                                    product.recentlySalePrice = null
                                    if (orderDetail.customerId.isNullOrEmpty().not() && matchedRecentlySalePrice?.recentlySalePrice.isNullOrEmpty().not()) {
                                        product.notFillRecentlySalePriceLocal = true
                                    }
                                }
                            }

                            matchedRecentlySalePrice?.let {
                                product.unitName = it.unitName
                            }
                            // The matched SKU data is applied before fillUnitCostPrice, so the
                            // cost price is derived from the updated SKU.
                            matchedProduct?.let {
                                RecentlyOrderInfoMatcher.applySku(product, it)
                            }
                            product.fillUnitCostPrice()

                            // Rows opened from an order keep their prices; otherwise a proposed
                            // price is computed and stored in unitPriceNew, while unitPrice itself
                            // is left alone.
                            if (comeFromOrder != true) {
                                // With "0" the matched unit's sale price wins, falling back to the
                                // current price. With "1" a non-empty recent price comes first,
                                // then the unit's sale price, then the current price. Any other
                                // value gives null. Example: "1", recent "9", current "10" gives
                                // "9".
                                val unitPrice = when (Constants.systemConfigMap["simple_sale_selection_with_price"]) {
                                    "0" -> if (matchedRecentlySalePrice != null) matchedRecentlySalePrice.unitSalePrice else product.unitPrice
                                    "1" -> if (MpsUtils.isPriceNotEmpty(product.recentlySalePrice)) product.recentlySalePrice else if (matchedRecentlySalePrice != null) matchedRecentlySalePrice.unitSalePrice else product.unitPrice
                                    else -> null
                                }
                                product.unitPriceNew = unitPrice

                                val oldPrice = MpsUtils.toDouble(product.unitPrice)
                                val newPrice = MpsUtils.toDouble(product.unitPriceNew)
                                if (oldPrice != newPrice) {
                                    needShowPriceChangeDialog = true
                                }
                            }

                        }


                    }

                    TLogService.logi(
                        "SimpleSaleOrderPlaceOrderPresenter",
                        "getCustomerLastBuyPrice",
                        "needShowPriceChangeDialog=$needShowPriceChangeDialog, comeFromOrder=$comeFromOrder"
                    )
                    // When any proposed price differs, the dialog is shown and refreshUI is not
                    // called on this path.
                    if (needShowPriceChangeDialog) {
                        TLogService.logi(
                            "SimpleSaleOrderPlaceOrderPresenter",
                            "getCustomerLastBuyPrice",
                            "⚠️ 需要显示价格变更对话框，提前返回"
                        )
                        mIView?.showPriceChangeDialog()
                        return@subscribeOf
                    }

                    TLogService.logi(
                        "SimpleSaleOrderPlaceOrderPresenter",
                        "getCustomerLastBuyPrice",
                        "调用 refreshUI"
                    )
                    mIView?.refreshUI(orderDetail, comeFromOrder)
                }
        } else {
            TLogService.logi(
                "SimpleSaleOrderPlaceOrderPresenter",
                "getCustomerLastBuyPrice",
                "分支B: 无客户ID或商品列表为空，直接调用 refreshUI"
            )
            mIView?.refreshUI(orderDetail, comeFromOrder)
        }

    }

    /**
     * Commits the proposed prices from getCustomerLastBuyPrice: each row with goods takes
     * unitPriceNew as its price, the proposal is cleared and the amount is recomputed. A row whose
     * proposal was null ends up with a null price and a null amount.
     */
    fun changeCustomerBuyPrice(orderDetail: SimpleOrderBean?) {
        orderDetail?.orderDetailList?.forEach { product ->
            if (product.goodsId.isNullOrEmpty()) return@forEach
            product.unitPrice = product.unitPriceNew
            product.unitPriceNew = null
            product.transMoney = if (!product.unitPrice.isNullOrEmpty() && !product.num.isNullOrEmpty()) {
                getTransMoney(product.unitPrice, product.num)
            } else null
        }
        // Refreshes with comeFromOrder set to true.
        mIView!!.refreshUI(orderDetail, true)
    }

    /**
     * An empty search word is the default; results go to popup type 2 as a first page.
     */
    fun employeesSearch(searchWord: String = "") {
        mIModel.employeesSearch(searchWord)
            .compose(RxSchedulers.compose())
            .subscribeOf({
                mIView?.onFailed(it)
            }) {
                mIView?.showSearchPop(2, it as List<T>, true)
            }
    }

    /**
     * 单位校验：商品名称被修改过的行清除已关联的商品信息，再校验规格名称和单位
     */
    fun checkUnitAfter(finalOrderDetail: SimpleOrderBean?) {
        // With no rows there is nothing to check, so the whole check chain is skipped and the flow
        // goes straight to the pay center.
        if (finalOrderDetail?.orderDetailList.isNullOrEmpty()) {
            mIView!!.startPayCenter(finalOrderDetail)
            return
        }
        finalOrderDetail?.orderDetailList?.forEach {
            // A row is unlinked from its goods when its name was edited after a goods was
            // committed, unless it is a national barcode goods. For example, committed "Cola" with
            // current name "Cola 2L" loses its goodsId, skuId, committed name and the codes and
            // ids of its SKUs. A row with no committed name is never unlinked.
            if (it.committedGoodsName.isNullOrEmpty().not() && it.goodsName != it.committedGoodsName && it.isNationalGoodsBarCode != true) {
                it.goodsId = null
                it.skuId = null
                it.committedGoodsName = null
                it.simpleGoodsSkuVOList?.forEach { sku ->
                    sku.skuCode = null
                    sku.id = null
                }
            }
        }

        // A mixed spec-name error stops the chain before the server unit check is requested.
        if (validateMixedSpecNames(finalOrderDetail)) return
        getGoodsUnitData(finalOrderDetail)
    }

    /**
     * 校验规格名称：同一商品既有“无规格名称”又有“有规格名称”时视为错误并标记。
     * @return true 表示命中错误，不允许提交
     */
    private fun validateMixedSpecNames(order: SimpleOrderBean?): Boolean {
        // Only applies when multi_spec_flag is on; otherwise the check always passes.
        if (!MpsUtils.hasConfigCheck("multi_spec_flag")) return false

        val list = order?.orderDetailList.orEmpty()
        // Rows with a name are grouped by trimmed name, and a group counts as mixed when it holds
        // both blank and non-blank spec names. For example, " Tea" with spec "500ml" and "Tea"
        // with a blank spec form one mixed group.
        val mixed = list.filter { !it.goodsName.isNullOrBlank() }
            .groupBy { it.goodsName?.trim().orEmpty() }
            .values
            .filter { group ->
                group.any { !it.specName.isNullOrBlank() } &&
                        group.any { it.specName.isNullOrBlank() }
            }
            .flatten()

        if (mixed.isEmpty()) return false

        // Only the blank-spec rows of mixed groups are flagged; the view is refreshed and a toast
        // shown, and true tells checkUnitAfter to stop.
        mixed.filter { it.specName.isNullOrBlank() }.forEach { it.specErrorLocal = true }
        mIView?.refreshAllListData(order)
        ToastUtils.showToast("规格名称为空")
        return true
    }

    /**
     * 订单提交前库存校验拦截
     */
    fun checkNeedStockCheckAfter(finalOrderDetail: SimpleOrderBean?) {
        // With no rows, both remaining checks are skipped.
        if (finalOrderDetail?.orderDetailList.isNullOrEmpty()) {
            mIView!!.startPayCenter(finalOrderDetail)
            return
        }
        // When simple_allot_oversell is on, the stock request is skipped and the chain moves
        // straight to the cost-price check.
        val allotorderRestrictions =
            MpsUtils.hasConfigCheck("simple_allot_oversell")
        if (allotorderRestrictions.not()) {
            getGoodsStockData(finalOrderDetail)
        } else {
            checkNeedCostPriceCheckAfter(finalOrderDetail)
        }
    }

    /**
     * 获取商品单位限制
     */
    private fun getGoodsUnitData(finalOrderDetail: SimpleOrderBean?) {
        // Sends the order id, the converted rows and type 1 to the unit check. Response rows are
        // matched to order rows by uniqueId and set per-row error flags. The checks only continue
        // to the stock step when nothing was flagged; otherwise one or more dialogs or toasts are
        // raised.
        mIView!!.showLoadingDialog()
        val map = HashMap<String, Any?>()
        map["id"] = finalOrderDetail?.id
        map["orderDetailList"] = finalOrderDetail?.orderDetailList.productBeanToOrderProduct(false)
        map["type"] = 1
        mIModel.checkGoodsUnit(map)
            .compose(RxSchedulers.compose())
            .subscribeOf({
                mIView?.onFailed(it)
            }) {
                mIView!!.hideLoadingDialog()
                if (it.isNotEmpty()) {
                    val list = arrayListOf<ProductBean>()
                    val disabledSkuItems = arrayListOf<ProductBean>()
                    var hasUnable = false
                    var hasGoodsError = false
                    var hasSpecError = false
                    var hasSpecNameModifiedError = false
                    var hasUnitRestriction = false
                    finalOrderDetail?.orderDetailList?.forEach { showStock ->
                        it.forEach { handle ->
                            if (showStock.uniqueId == handle.uniqueId) {

                                showStock.goodsId = handle.goodsId
                                showStock.skuId = handle.skuId
                                // A row with no SKU list gets one empty ProductSkuBean, so the
                                // returned unit ratios have a first SKU to be stored on.
                                if (showStock.simpleGoodsSkuVOList.isNullOrEmpty()) {
                                    showStock.simpleGoodsSkuVOList = arrayListOf()
                                    showStock.simpleGoodsSkuVOList?.add(ProductSkuBean())
                                }
                                showStock.simpleGoodsSkuVOList?.firstOrNull()?.apply {
                                    //保存返回的换算关系，供批量作用时单位列表使用
                                    handle.goodsUnitVOS?.let { returnedRatios ->
                                        simpleGoodsUnitVOList = FloatingConversionUtils
                                            .mergeReturnedUnitRatios(showStock, returnedRatios)
                                    }
                                }
                                // Rows with an invalid unit are collected for the unit check
                                // dialog.
                                if (handle.invalidUnit == 1) {
                                    list.add(showStock)
                                }

                                // Each flag is written on every match, so a row that passes now
                                // loses an earlier enable or error mark.
                                showStock.enable = if (handle.isUnable == 1) 0 else 1
                                if (handle.isUnable == 1) {
                                    hasUnable = true
                                }
                                showStock.errorLocal = if (handle.goodsError == 1) 1 else 0
                                if (handle.goodsError == 1) {
                                    hasGoodsError = true
                                }
                                if (handle.unitCountError == 1) {
                                    hasUnitRestriction = true
                                    showStock.needChange = true
                                }
                                // Both spec error kinds set the row's spec error mark, and the
                                // disabled-spec mark is reset first so it only survives when this
                                // response sets it again.
                                showStock.specErrorLocal =
                                    (handle.specError == 1) || (handle.specNameModifiedError == 1)
                                showStock.specNameDisableErrorLocal = false
                                val localHasError = (handle.specError == 1)
                                val localHasSpecNameModifiedError = (handle.specNameModifiedError == 1)
                                if (localHasError) hasSpecError = true
                                if (localHasSpecNameModifiedError) hasSpecNameModifiedError = true

                                // 处理禁用规格错误
                                val localHasDisableError = (handle.specNameDisableError == 1)
                                if (localHasDisableError) {
                                    showStock.specErrorLocal = false  // 禁用错误优先级更高，覆盖其他规格错误
                                    showStock.specNameDisableErrorLocal = true  // 标记为禁用规格错误
                                    // The current skuId is stored as the original. The copy passed
                                    // to the dialog uses the SKU matching the current skuId, or
                                    // else the first SKU. applyDisabledSkuChoices later treats a
                                    // row as changed only when its skuId no longer equals this
                                    // original.
                                    showStock.originalSkuIdLocal = showStock.skuId
                                    val skuToEnable = showStock.simpleGoodsSkuVOList?.firstOrNull { it.id == showStock.skuId }
                                        ?: showStock.simpleGoodsSkuVOList?.firstOrNull()
                                    disabledSkuItems.add(showStock.copy(
                                        specName = skuToEnable?.specName ?: showStock.specName,
                                        skuId = skuToEnable?.id ?: showStock.skuId,
                                        specNameDisableErrorLocal = true,
                                        originalSkuIdLocal = skuToEnable?.id ?: showStock.skuId
                                    ))
                                }
                            }
                        }
                    }

                    // Confirming this dialog calls afterUnitDialog with empty lists, so no row is
                    // removed or changed; remarks, the list and the totals are still refreshed.
                    if (hasUnitRestriction) {
                        val dialog = PSMsgDialog(mIView?.requireContext()!!)
                            .setMsg("已有商品的单位数量超过了限制，请删除")
                            .setSingle("确定")
                        dialog.setBtnSingleListener_2(object : BtnMsgSingleListener {
                            override fun onBtnOkClick() {
                                afterUnitDialog(finalOrderDetail, emptyList<String>(), emptyList<ProductBean>())
                            }
                        })
                            .show()
                    }

                    // When both problems occur, the goods error message is the one shown.
                    if (hasUnable || hasGoodsError) {
                        if (hasGoodsError) {
                            ToastUtils.showToast("商品信息异常，请检查.")
                        } else {
                            ToastUtils.showToast("存在失效商品，请检查.")
                        }
                        mIView?.refreshAllListData(finalOrderDetail)
                    }

                    // When both spec problems occur, the modified-name message is the one shown.
                    if (hasSpecNameModifiedError || hasSpecError) {
                        mIView?.refreshAllListData(finalOrderDetail)
                        ToastUtils.showToast(
                            if (hasSpecNameModifiedError) "部分规格名称被修改，请重新选择" else "规格信息异常，请检查"
                        )
                    }

                    // 显示禁用规格确认弹窗
                    if (disabledSkuItems.isNotEmpty()) {
                        mIView?.showDisabledSkuDialog(disabledSkuItems) { enableSpecs, deletedIds, changedRows ->
                            applyDisabledSkuChoices(enableSpecs, deletedIds, changedRows, finalOrderDetail)
                        }
                    }

                    // The unit check dialog waits while disabled-spec rows exist, so only the
                    // disabled-spec dialog appears in that case.
                    if (list.isNotEmpty() && disabledSkuItems.isEmpty()) {
                        mIView!!.showUnitCheckDialog(finalOrderDetail, list)
                    }

                    // Every check must be clear to move on to the stock check; an empty response,
                    // in the else branch, moves on as well.
                    if (!hasUnable && !hasGoodsError && !hasUnitRestriction && !hasSpecError && !hasSpecNameModifiedError && disabledSkuItems.isEmpty() && list.isEmpty()) {
                        checkNeedStockCheckAfter(finalOrderDetail)
                    }

                } else {
                    checkNeedStockCheckAfter(finalOrderDetail)
                }
            }
    }

    /**
     * 应用禁用规格弹窗的处理结果。
     * @param enableSpecs 本次要走启用接口的规格
     * @param deletedIds 要从订单中删除的行
     * @param changedRows 更换了规格的行
     */
    private fun applyDisabledSkuChoices(
        enableSpecs: List<Map<String, String>>,
        deletedIds: List<String>,
        changedRows: List<ProductBean>,
        order: SimpleOrderBean?,
    ) {
        // Removes the deleted rows, matched by uniqueId, from the order and tells the view to drop
        // the same rows.
        order?.orderDetailList?.removeAll { deletedIds.contains(it.uniqueId) }
        if (deletedIds.isNotEmpty()) {
            mIView?.removeOrderRows(deletedIds)
        }
        // Only rows whose SKU really changed are rewritten; replacements with no matching row in
        // the order are ignored. The listed unit, quantity, price and floating fields are copied,
        // the generated remark is cleared and the amount is recomputed from the new price and
        // quantity.
        changedRows.filter { it.skuId != it.originalSkuIdLocal }.forEach { replacement ->
            order?.orderDetailList?.firstOrNull { it.uniqueId == replacement.uniqueId }?.apply {
                goodsId = replacement.goodsId
                skuId = replacement.skuId
                specName = replacement.specName
                simpleGoodsSkuVOList = replacement.simpleGoodsSkuVOList
                unitName = replacement.unitName
                unitId = replacement.unitId
                ratio = replacement.ratio
                num = replacement.num
                unitPrice = replacement.unitPrice
                costPriceLocal = replacement.costPriceLocal
                baseNum = replacement.baseNum
                baseUnitName = replacement.baseUnitName
                assistUnitNum = replacement.assistUnitNum
                assistUnitName = replacement.assistUnitName
                floatingBaseNum = replacement.floatingBaseNum
                floatingAssistNum = replacement.floatingAssistNum
                floatingPriceUnitName = replacement.floatingPriceUnitName
                floatingSelectionUnitName = replacement.floatingSelectionUnitName
                generationRemark = ""
                transMoney = getTransMoney(unitPrice, num)
            }
        }
        mIView?.refreshAllListData(order)

        // The list is refreshed before enabling, so the row edits show even if the enable request
        // fails; a successful enable only hides the loading dialog.
        if (enableSpecs.isEmpty()) return
        mIView!!.showLoadingDialog()
        mIModel.batchEnableSku(enableSpecs)
            .compose(RxSchedulers.compose())
            .subscribeOf({
                mIView!!.hideLoadingDialog()
                mIView!!.onFailed(it)
            }) {
                mIView!!.hideLoadingDialog()
            }
    }

    /**
     * 商品单位限制弹窗处理后
     */
    fun afterUnitDialog(
        orderDetail: SimpleOrderBean?,
        uniqueIds: List<String>,
        productItems: List<ProductBean>
    ) {
        // Removes the rows whose uniqueId is listed and updates the others from matching dialog
        // items, using an iterator so removal is allowed during the walk. The "无单位" placeholder is
        // stored as a null unit name.
        orderDetail?.orderDetailList?.let { orderList ->
            val iterator = orderList.iterator()
            while (iterator.hasNext()) {
                val orderItem = iterator.next()
                if (uniqueIds.any { it == orderItem.uniqueId }) {
                    iterator.remove()
                } else {
                    productItems.filter { it.uniqueId == orderItem.uniqueId }.forEach { selectItem ->
                        val selectUnitName = if (selectItem.unitName == "无单位") null else selectItem.unitName
                        // With floating conversion on, a unit counts as changed when its base or
                        // assist unit name differs; otherwise unit id, unit name or ratio must
                        // differ, and a null name equals an empty one. For example, a row with a
                        // null unit and a selection of "无单位" does not count as changed by name.
                        val unitChanged = if (FloatingConversionUtils.isEnabled()) {
                            orderItem.baseUnitName != selectItem.baseUnitName ||
                                orderItem.assistUnitName != selectItem.assistUnitName
                        } else {
                            orderItem.unitId != selectItem.unitId ||
                                (orderItem.unitName ?: "") != (selectUnitName ?: "") ||
                                orderItem.ratio != selectItem.ratio
                        }
                        orderItem.apply {
                            unitPrice = selectItem.unitPrice
                            transMoney = getTransMoney(unitPrice, selectItem.num)
                            ratio = selectItem.ratio
                            unitName = selectUnitName
                            realStockNum = selectItem.realStockNum
                            simpleGoodsSkuVOList = selectItem.simpleGoodsSkuVOList
                            isAdd = selectItem.isAdd
                            isSale = selectItem.isSale
                            recentlySalePrice = selectItem.recentlySalePrice
                            if (FloatingConversionUtils.isEnabled()) {
                                baseNum = selectItem.baseNum
                                baseUnitName = selectItem.baseUnitName
                                assistUnitNum = selectItem.assistUnitNum
                                assistUnitName = selectItem.assistUnitName
                                isFloat = selectItem.isFloat
                                floatingBaseNum = selectItem.floatingBaseNum
                                floatingAssistNum = selectItem.floatingAssistNum
                                floatingPriceUnitName = selectItem.floatingPriceUnitName
                                floatingTemporaryAssistUnit = selectItem.floatingTemporaryAssistUnit
                                floatingAssistUnitIsSale = selectItem.floatingAssistUnitIsSale
                                floatingAssistUnitIsPrice = selectItem.floatingAssistUnitIsPrice
                                floatingAssistUnitRatio = selectItem.floatingAssistUnitRatio
                                floatingPriceManuallyAdjusted = selectItem.floatingPriceManuallyAdjusted
                                floatingInfoInvalid = false
                                // Runs after all floating fields are copied and
                                // floatingInfoInvalid is cleared, so the configuration sees the
                                // selected values.
                                FloatingConversionUtils.configure(this, 1)
                            }
                            // 仅单位发生变化时置空生成备注
                            if (unitChanged) {
                                generationRemark = ""
                            }
                        }
                    }
                }
            }
        }
        // Remarks are recomputed after all rows are edited, then the list and the totals follow.
        OrderProductMergeUtil.updateOrderGenerationRemark(orderDetail)
        mIView?.refreshAllListData(orderDetail)
        resetTotalPrice(orderDetail)
    }

    /**
     * 请求库存校验
     */
    private fun getGoodsStockData(finalOrderDetail: SimpleOrderBean?) {
        // Sends the same payload shape as the unit check. A non-empty response opens the stock
        // dialog with the matched rows; an empty one moves on to the cost-price check.
        mIView!!.showLoadingDialog()
        val map = HashMap<String, Any?>()
        map["id"] = finalOrderDetail?.id
        map["orderDetailList"] = finalOrderDetail?.orderDetailList.productBeanToOrderProduct(false)
        map["type"] = 1
        mIModel.checkGoodsStock(map)
            .compose(RxSchedulers.compose())
            .subscribeOf({
                mIView?.onFailed(it)
            }) {
                mIView!!.hideLoadingDialog()
                if (it.isNotEmpty()) {
                    val list = arrayListOf<ProductBean>()
                    finalOrderDetail?.orderDetailList?.forEach { showStock ->
                        it.forEach { handle ->
                            if (list.any { l -> l === showStock }) return@forEach
                            val goodNameEqual = showStock.goodsName == handle.goodsName
                            //多规格没开启均不判断规格，多规格开启商品名和规格才能完全判断
                            val realShowCompare = goodNameEqual &&
                                    (MpsUtils.hasConfigCheck("multi_spec_flag") && showStock.specName.isNullOrEmpty().not()).not() ||
                                    (MpsUtils.hasConfigCheck("multi_spec_flag") && goodNameEqual && showStock.specName == handle.specName)
                            if (realShowCompare) {
                                showStock.realStockNum = handle.realStockNum
                                if (showStock.simpleGoodsSkuVOList == null) {
                                    showStock.simpleGoodsSkuVOList = arrayListOf()
                                    showStock.simpleGoodsSkuVOList?.add(ProductSkuBean())
                                }
                                showStock.simpleGoodsSkuVOList?.firstOrNull()?.apply {
                                    realStockNum = handle.realStockNum
                                    //浮动换算启用时，保存返回的换算关系，供后续批量作用时的单位列表使用
                                    if (FloatingConversionUtils.isEnabled()) {
                                        handle.goodsUnitVOS?.let { returnedRatios ->
                                            if (returnedRatios.isNotEmpty()) {
                                                simpleGoodsUnitVOList = FloatingConversionUtils
                                                    .mergeReturnedUnitRatios(showStock, returnedRatios)
                                            }
                                        }
                                    }
                                }
                                showStock.setDefStock()
                                list.add(showStock)
                            }
                        }
                    }
                    // The dialog opens whenever the response is non-empty, listing only the rows
                    // that matched.
                    mIView!!.showStockCheckDialog(list)
                } else {
                    checkNeedCostPriceCheckAfter(finalOrderDetail)
                }
            }
    }

    /**
     * 成本价校验拦截
     */
    fun checkNeedCostPriceCheckAfter(finalOrderDetail: SimpleOrderBean?) {
        if (finalOrderDetail?.orderDetailList.isNullOrEmpty()) {
            mIView!!.startPayCenter(finalOrderDetail)
            return
        }
        // When MpsUtils.isOrderCheckCostPriceEnabled is false, the cost check is skipped and the
        // flow goes straight to the pay center.
        if (MpsUtils.isOrderCheckCostPriceEnabled()) {
            getGoodsCostPriceData(finalOrderDetail)
        } else {
            mIView!!.startPayCenter(finalOrderDetail)
        }
    }

    /**
     * Sends the order id, type 1, the customer and the eligible rows. When no row qualifies, the
     * loading dialog is closed and the flow goes on to the pay center without a request; otherwise
     * below-cost rows open the cost dialog.
     */
    private fun getGoodsCostPriceData(finalOrderDetail: SimpleOrderBean?) {
        mIView!!.showLoadingDialog()
        val map = HashMap<String, Any?>()
        map["id"] = finalOrderDetail?.id
        map["type"] = 1
        map["customerId"] = finalOrderDetail?.customerId
        map["orderDetailList"] = productBeanToOrderProductForCostPriceCheck(finalOrderDetail?.orderDetailList)
        if (map["orderDetailList"] == null || (map["orderDetailList"] as ArrayList<*>).isEmpty()) {
            mIView!!.hideLoadingDialog()
            mIView!!.startPayCenter(finalOrderDetail)
            return
        }
        mIModel.checkGoodsCostPrice(map)
            .compose(RxSchedulers.compose())
            .subscribeOf({
                mIView?.onFailed(it)
            }) {
                mIView!!.hideLoadingDialog()
                val list = arrayListOf<ProductBean>()
                // Every matched row gets the cost result written onto it, whether or not it is
                // below cost.
                finalOrderDetail?.orderDetailList?.forEach { showStock ->
                    it.forEach { handle ->
                        if (showStock.uniqueId == handle.uniqueId) {
                            applyCostPriceCheckResult(showStock, handle)
                            if (handle.isBelowCost == true) {
                                list.add(showStock)
                            }
                        }
                    }
                }

                if (list.isNotEmpty()) {
                    mIView!!.showCostPriceCheckDialog(finalOrderDetail, list)
                } else {
                    mIView!!.startPayCenter(finalOrderDetail)
                }
            }
    }

    /**
     * Writes the below-cost flag and stores the returned cost on the row's first SKU, creating an
     * empty SKU if there is none. Under the default unit the cost is stored as returned; otherwise
     * it goes through SimpleArith.stringArith2 with the unit's ratio, then the row's ratio, then
     * "1". The unit lookup happens before the unit list is replaced, so it uses the old list.
     */
    private fun applyCostPriceCheckResult(productItem: ProductBean, item: ProductCheckBean) {
        productItem.belowCostLocal = item.isBelowCost == true
        if (productItem.simpleGoodsSkuVOList.isNullOrEmpty()) {
            productItem.simpleGoodsSkuVOList = arrayListOf()
            productItem.simpleGoodsSkuVOList?.add(ProductSkuBean())
        }

        val selectedSku = productItem.simpleGoodsSkuVOList?.firstOrNull()
        val selectedUnit = selectedSku?.simpleGoodsUnitVOList?.firstOrNull {
            it.unitName == productItem.unitName
        }
        item.costPrice?.takeIf { it.isNotEmpty() }?.let { costPrice ->
            if (selectedUnit?.isDefault == 1) {
                selectedSku?.costPrice = costPrice
            } else {
                val ratio = selectedUnit?.ratio ?: productItem.ratio ?: "1"
                selectedSku?.costPrice = SimpleArith.stringArith2(costPrice, ratio, 4)
            }
        }
        item.goodsUnitVOS?.let { goodsUnits ->
            selectedSku?.simpleGoodsUnitVOList = goodsUnits
        }
        productItem.fillUnitCostPrice()
    }

    /**
     * A row qualifies only with a goods id and at least a name, a unit, a price or a non-zero
     * quantity; a null list gives null.
     */
    private fun productBeanToOrderProductForCostPriceCheck(list: ArrayList<ProductBean>?): ArrayList<OrderProductBean>? {
        return list?.filter {
            !it.goodsId.isNullOrEmpty() &&
                (it.goodsName.isNullOrEmpty().not() ||
                    it.unitName.isNullOrEmpty().not() ||
                    it.unitPrice.isNullOrEmpty().not() ||
                    MpsUtils.toDouble(it.num) != 0.0)
        }?.let {
            ArrayList(it).productBeanToOrderProduct(false)
        }
    }

    /**
     * 成本价弹窗处理后
     */
    fun afterCostPriceDialog(
        finalOrderDetail: SimpleOrderBean?,
        uiOrderDetail: SimpleOrderBean?,
        uniqueIds: List<String>,
        productItems: List<ProductBean>,
        continueSubmit: Boolean
    ) {
        // The same removals and price edits are applied to both beans; the list is refreshed from
        // the final bean, the totals come from the UI bean, and the pay center opens only when
        // continueSubmit is true.
        applyCostPriceDialogChanges(finalOrderDetail, uniqueIds, productItems)
        applyCostPriceDialogChanges(uiOrderDetail, uniqueIds, productItems)
        mIView?.refreshAllListData(finalOrderDetail)
        resetTotalPrice(uiOrderDetail)
        if (continueSubmit) {
            mIView!!.startPayCenter(finalOrderDetail)
        }
    }

    /**
     * Removes the listed rows and, for each other row, takes the dialog's price, recomputes the
     * amount from the dialog's quantity and recalculates the below-cost flag.
     */
    private fun applyCostPriceDialogChanges(
        orderDetail: SimpleOrderBean?,
        uniqueIds: List<String>,
        productItems: List<ProductBean>
    ) {
        orderDetail?.orderDetailList?.let { orderList ->
            val iterator = orderList.iterator()
            while (iterator.hasNext()) {
                val orderItem = iterator.next()
                if (uniqueIds.any { it == orderItem.uniqueId }) {
                    iterator.remove()
                } else {
                    productItems.filter { it.uniqueId == orderItem.uniqueId }.forEach { modifyItem ->
                        orderItem.apply {
                            unitPrice = modifyItem.unitPrice
                            transMoney = getTransMoney(unitPrice, modifyItem.num)
                            belowCostLocal = modifyItem.isBelowCostPrice()
                        }
                    }
                }
            }
        }
    }

    /**
     * 库存弹窗处理后
     */
    fun afterStockDialog(
        orderDetail: SimpleOrderBean?,
        uniqueIds: List<String>,
        productItems: List<ProductBean>
    ) {
        // With floating conversion on, the generated remark is cleared when the quantity, base or
        // assist amount changed, preferring the floating values over the plain ones. The returned
        // floating fields are copied and syncEffectiveQuantityAndTotal recomputes quantity and
        // total.
        orderDetail?.orderDetailList?.let { orderList ->
            val iterator = orderList.iterator()
            while (iterator.hasNext()) {
                val orderItem = iterator.next()
                if (uniqueIds.any { it == orderItem.uniqueId }) {
                    iterator.remove()
                } else {
                    productItems.filter { it.uniqueId == orderItem.uniqueId }.forEach { modifyItem ->
                        if (FloatingConversionUtils.isEnabled()) {
                            val baseChanged = MpsUtils.toDouble(orderItem.floatingBaseNum ?: orderItem.baseNum) != MpsUtils.toDouble(modifyItem.floatingBaseNum ?: modifyItem.baseNum)
                            val assistChanged = MpsUtils.toDouble(orderItem.floatingAssistNum ?: orderItem.assistUnitNum) != MpsUtils.toDouble(modifyItem.floatingAssistNum ?: modifyItem.assistUnitNum)
                            if (MpsUtils.toDouble(orderItem.num) != MpsUtils.toDouble(modifyItem.num) || baseChanged || assistChanged) {
                                orderItem.generationRemark = ""
                            }
                            orderItem.floatingBaseNum = modifyItem.floatingBaseNum
                            orderItem.floatingAssistNum = modifyItem.floatingAssistNum
                            orderItem.baseNum = modifyItem.floatingBaseNum
                            orderItem.assistUnitNum = modifyItem.floatingAssistNum
                            orderItem.baseUnitName = modifyItem.baseUnitName
                            orderItem.assistUnitName = modifyItem.assistUnitName
                            orderItem.floatingPriceUnitName = modifyItem.floatingPriceUnitName
                            orderItem.isFloat = modifyItem.isFloat
                            orderItem.unitPrice = modifyItem.unitPrice
                            FloatingConversionUtils.syncEffectiveQuantityAndTotal(orderItem, 1)
                        } else {
                            // 数量发生变化则置空生成备注，金额按库存弹窗带回的单价重算
                            if (MpsUtils.toDouble(orderItem.num) != MpsUtils.toDouble(modifyItem.num)) {
                                orderItem.generationRemark = ""
                            }
                            //将原来的订货数量改为现存数量
                            orderItem.num = if (MpsUtils.toDouble(modifyItem.num) == 0.0) {
                                null
                            } else {
                                modifyItem.num
                            }
                            orderItem.unitPrice = modifyItem.unitPrice
                            orderItem.transMoney = getTransMoney(modifyItem.unitPrice, modifyItem.num)
                        }
                    }
                }
            }
        }
        OrderProductMergeUtil.updateOrderGenerationRemark(orderDetail)
        // The list is refreshed with no argument here, unlike the other dialog handlers.
        mIView?.refreshAllListData()
        resetTotalPrice(orderDetail)
    }

    fun getProductSearchDebugSnapshot(): String {
        // Reports session, latest request, page and popup state for logging.
        return "sessionId=$productSearchSessionId, latestRequestId=$productSearchRequestId, " +
            "pageNo=$productPageNo, popupEnabled=$productSearchPopupEnabled"
    }

    fun canShowProductSearchPopup(): Boolean = productSearchPopupEnabled

    /**
     * Needs a goods id; the previous search is cancelled, and this goods' specs are fetched, page
     * 1, size 200, with the trimmed keyword as the SKU code. A response is shown only while the
     * view's current event has type 13, its field still has focus and holds the same keyword, and
     * it points at the same item instance. The session and request counters are not used here.
     */
    fun searchBillingSpecs(order: SimpleOrderBean?, item: ProductBean?, keyword: String) {
        if (item?.goodsId.isNullOrEmpty()) return
        productSearchDisposable.clear()
        val normalizedKeyword = keyword.trim()
        val list = SimpleGoodsList(
            pageNo = 1,
            pageSize = 200,
            customerId = order?.customerId,
            orderId = order?.id,
            goodsId = item?.goodsId,
            skuCode = normalizedKeyword
        )
        val disposable = mIModel?.searchBillingSpecs(list)
            ?.compose(RxSchedulers.compose())
            ?.subscribe({ skuList ->
                val currentEvent = mIView?.eventViewSearchOrSetPrice ?: return@subscribe
                val current = currentEvent.takeIf { it.type == 13 } ?: return@subscribe
                if (current.editText?.hasFocus() != true) return@subscribe
                val currentKeyword = current.editText?.text?.toString()?.trim()
                if (currentKeyword != normalizedKeyword || current.item !== item) return@subscribe
                // Each SKU becomes a ProductBean and goes through the same preparation steps as a
                // product search result, with floating units configured last.
                val specItems = skuList.orEmpty().map { sku ->
                    ProductBean(
                        goodsId = sku.goodsId ?: item?.goodsId,
                        skuId = sku.id,
                        specName = sku.specName,
                        simpleGoodsSkuVOList = arrayListOf(sku)
                    ).apply {
                        handleLastPrice()
                        setDefUnit()
                        setDefStock()
                        handleLastPricePermission(1, order?.customerId)
                        handleCommoditySearch(order?.customerId)
                        fillUnitCostPrice()
                        FloatingConversionUtils
                            .configureFloatingConversionUnits(this, 1)
                    }
                }
                mIView?.showSearchPop(13, specItems as List<T>, true)
            }, {
                mIView?.onFailed(it as? RestError)
            })
        disposable?.let { productSearchDisposable.add(it) }
    }

    /**
     * Moving to a new session makes every in-flight product search response stale, and the
     * disposable is cleared as well.
     */
    fun invalidateProductSearchSession() {
        productSearchSessionId++
        productSearchPopupEnabled = false
        productSearchDisposable.clear()
        TLogService.logi(
            "SimpleSaleOrderPlaceOrderPresenter",
            "invalidateProductSearchSession",
            "invalidate sessionId: ${productSearchSessionId - 1} -> $productSearchSessionId, " +
                "latestRequestId=$productSearchRequestId"
        )
    }

    /**
     * Cancels the previous search, enables the popup and captures the request, session and trace
     * ids before anything async runs. The callbacks compare those captured values with the fields,
     * so only the newest request of the current session can show results. Note that the start log
     * prints productPageNo before a first search resets it.
     */
    fun searchProductByCode(orderDetail: SimpleOrderBean?, combineKey: String?, isFirst: Boolean) {
        productSearchDisposable.clear()
        productSearchPopupEnabled = true
        val requestId = ++productSearchRequestId
        val sessionId = productSearchSessionId
        val traceId = ++productSearchTraceId
        val requestKeyword = combineKey?.trim().orEmpty()
        TLogService.logi(
            "SimpleSaleOrderPlaceOrderPresenter",
            "searchProductByCode",
            "request start: traceId=$traceId, sessionId=$sessionId, requestId=$requestId, " +
                "isFirst=$isFirst, pageNo=$productPageNo, keyword=$requestKeyword"
        )
        if (isFirst) {
            productPageNo = 1
        }
        val list = SimpleGoodsList().apply {
            this.chooseGoodsSortType = "1"
            this.chooseGoodsTabType = "1"
            this.chooseGoodsWay = 1
            this.customerId = orderDetail?.customerId
            this.orderId = orderDetail?.id
            this.pageNo = productPageNo
            this.pageSize = 200
            this.goodsName = combineKey
        }
        val disposable = mIModel?.getProductByCode(list)
            ?.compose(RxSchedulers.compose())
            ?.subscribe({
                if (sessionId != productSearchSessionId || requestId != productSearchRequestId) {
                    TLogService.logi(
                        "SimpleSaleOrderPlaceOrderPresenter",
                        "searchProductByCode",
                        "drop stale response: traceId=$traceId, localSessionId=$sessionId, " +
                            "currentSessionId=$productSearchSessionId, localRequestId=$requestId, " +
                            "latestRequestId=$productSearchRequestId, keyword=$requestKeyword"
                    )
                    return@subscribe
                }
                val currentEvent = mIView?.eventViewSearchOrSetPrice
                // The response also needs the field to still have focus and the row's trimmed
                // goods name to equal the request keyword; a request for "ab" is dropped once the
                // user has typed "abc".
                val stillHasFocus = currentEvent?.editText?.hasFocus() == true
                val latestKeyword = currentEvent?.item?.goodsName?.trim().orEmpty()
                if (!(stillHasFocus && requestKeyword == latestKeyword)) {
                    TLogService.logi(
                        "SimpleSaleOrderPlaceOrderPresenter",
                        "searchProductByCode",
                        "drop response by focus/keyword mismatch: traceId=$traceId, " +
                            "hasFocus=$stillHasFocus, requestKeyword=$requestKeyword, currentKeyword=$latestKeyword"
                    )
                    return@subscribe
                }
                if (!productSearchPopupEnabled) {
                    TLogService.logi(
                        "SimpleSaleOrderPlaceOrderPresenter",
                        "searchProductByCode",
                        "drop response by popup disabled: traceId=$traceId, isFirst=$isFirst, keyword=$requestKeyword"
                    )
                    return@subscribe
                }
                TLogService.logi(
                    "SimpleSaleOrderPlaceOrderPresenter",
                    "searchProductByCode",
                    "response: traceId=$traceId, isFirst=$isFirst, resultSize=${it.list?.size ?: 0}, " +
                        "hasFocus=$stillHasFocus, requestKeyword=$requestKeyword, currentKeyword=$latestKeyword"
                )
                it.list?.forEach { goods ->
                    goods.goodsId = goods.id
                    goods.id = null
                    goods.specName = goods.specName ?: goods.simpleGoodsSkuVOList?.firstOrNull()?.specName
                    //保存原始默认单位名称
                    if (Constants.systemConfigMap["simple_sale_selection_with_price"] == "1") {
                        goods.originalUnitName = goods.simpleGoodsSkuVOList?.firstOrNull()?.unitName
                    }
                    goods.handleLastPrice()
                    goods.setDefUnit()
                    goods.setDefStock()
                    goods.handleLastPricePermission(1, orderDetail?.customerId)
                    goods.handleCommoditySearch(orderDetail?.customerId)
                    goods.fillUnitCostPrice()
                    FloatingConversionUtils.configureFloatingConversionUnits(
                        goods,
                        1,
                        true
                    )
                }
                TLogService.logi(
                    "SimpleSaleOrderPlaceOrderPresenter",
                    "searchProductByCode",
                    "call showSearchPop: traceId=$traceId, type=3, isFirst=$isFirst"
                )
                // The page counter advances only after a page has been shown.
                mIView!!.showSearchPop(3, it.list as List<T>, isFirst)
                productPageNo++
            }, {
                // Errors only pass the session and request checks; focus, keyword and popup state
                // are not checked before reporting them.
                if (sessionId != productSearchSessionId || requestId != productSearchRequestId) {
                    TLogService.logi(
                        "SimpleSaleOrderPlaceOrderPresenter",
                        "searchProductByCode",
                        "drop stale error: traceId=$traceId, localSessionId=$sessionId, " +
                            "currentSessionId=$productSearchSessionId, localRequestId=$requestId, " +
                            "latestRequestId=$productSearchRequestId, keyword=$requestKeyword, error=${it.message}"
                    )
                    return@subscribe
                }
                TLogService.logi(
                    "SimpleSaleOrderPlaceOrderPresenter",
                    "searchProductByCode",
                    "request failed: traceId=$traceId, keyword=$requestKeyword, error=${it.message}"
                )
                mIView?.onFailed(it as? RestError)
            })
        disposable?.let { productSearchDisposable.add(it) }
    }

    /**
     * Looks up a goods by the row's name for the customer and order and fills the row in place.
     * The subscription is registered with the view's rxManager. The callback gets true after any
     * successful response, including an empty one or a stale one, and false on error.
     */
    fun backFillCommodityData(
        orderDetail: SimpleOrderBean?,
        item: ProductBean,
        index: Int,
        callback: ((Boolean) -> Unit)? = null
    ) {
        val goodsName = item.goodsName ?: ""
        val map = HashMap<String, Any?>()
        map["customerId"] = orderDetail?.customerId ?: ""
        map["orderId"] = orderDetail?.id ?: ""
        map["goodsName"] = goodsName
        mIView!!.rxManager.subscribe(
            mIModel?.backFillCommodityData(map)
                ?.compose(RxSchedulers.compose())
                ?.subscribe({
                    val data = it.data
                    if (data != null) {
                        // 回包期间商品名已变更则不再回填
                        if (item.goodsName != goodsName) {
                            callback?.invoke(true)
                            return@subscribe
                        }
                        data.goodsId = data.id
                        data.id = null
                        data.handleLastPrice()
                        data.setDefUnit()
                        data.setDefStock()
                        data.handleLastPricePermission(1, orderDetail?.customerId)
                        data.handleCommoditySearch(orderDetail?.customerId)
                        data.fillUnitCostPrice()
                        FloatingConversionUtils.configureFloatingConversionUnits(
                            data,
                            1,
                            true
                        )
                        // data.id was cleared above, so item.id becomes an empty string; most
                        // other copied text fields also fall back to empty strings.
                        item.id = data.id ?: ""
                        item.goodsId = data.goodsId ?: ""
                        item.skuId = data.simpleGoodsSkuVOList?.first()?.id ?: ""
                        item.specName = data.simpleGoodsSkuVOList?.first()?.specName ?: ""
                        item.goodsName = data.goodsName ?: ""
                        item.committedGoodsName = data.goodsName ?: ""
                        item.unitName = data.unitName ?: ""
                        item.unitPrice = data.unitPrice ?: ""
                        item.simpleGoodsSkuVOList = data.simpleGoodsSkuVOList
                        item.recentlySalePrice = data.recentlySalePrice ?: ""
                        item.notFillRecentlySalePriceLocal = data.isNotFillRecentlySalePriceLocal
                        item.priceOnlyShowLocal = data.priceOnlyShowLocal ?: ""
                        item.baseUnitName = data.baseUnitName
                        item.assistUnitName = data.assistUnitName
                        item.floatingPriceUnitName = data.floatingPriceUnitName
                        item.floatingSelectionUnitName = data.floatingSelectionUnitName
                        item.isFloat = data.isFloat
                        FloatingConversionUtils.configureFloatingConversionUnits(item, 1)
                        // Redraws only this row with the "compute_price" payload, then closes the
                        // search popup.
                        mIView!!.mProductListAdapter.notifyItemChanged(index, "compute_price")
                        mIView?.hideSearchPop()
                    }
                    callback?.invoke(true)
                }, {
                    // A throwable is wrapped into a RestError with its message; a null one reports
                    // null.
                    it?.apply {
                        mIView?.onFailed(RestError(this.message))
                    } ?: mIView?.onFailed(null)
                    callback?.invoke(false)
                })
        )
    }

    fun getExpandInfo(
        floatingMode: Boolean = false,
        selectingBaseUnit: Boolean = false,
        baseUnitName: String? = null
    ) {
        // The three arguments are passed through unchanged to setExpandInfo along with the loaded
        // data.
        mIModel?.getHistoryDefUnitData()
            ?.compose(RxSchedulers.compose())
            ?.subscribeOf({
                mIView?.onFailed(it)
            }) {
                mIView?.setExpandInfo(it, floatingMode, selectingBaseUnit, baseUnitName)
            }
    }

    /**
     * 同一商品的所有行同步修改价格
     */
    fun changeTargetProductPrice(orderDetail: SimpleOrderBean?, item: ProductBean?) {
        // Every row with the same goods id, the item itself included if it is in the list, takes
        // the item's price and gets its amount recomputed; the totals are not recalculated here.
        if (item?.goodsId.isNullOrEmpty()) return
        orderDetail?.orderDetailList?.forEach {
            if (it.goodsId.isNullOrEmpty().not() && it.goodsId == item?.goodsId) {
                it.unitPrice = item?.unitPrice
                it.transMoney = getTransMoney(it.unitPrice, it.num)
            }
        }
    }

    fun resetTotalPrice(orderDetail: SimpleOrderBean?) {
        resetFinalTotalPrice(orderDetail)
    }

    private fun resetFinalTotalPrice(orderDetail: SimpleOrderBean?) {
        // Sums amounts into money and splits quantities into sold (positive) and returned
        // (absolute value of negative). For example, rows with 3 at 30 and -1 at -10 give sold 3,
        // returned 1 and a receivable of 20 before formatting. The refund count is stored with a
        // leading minus sign.
        var money = 0.0
        var imSpend = "0"
        var saleNum = "0"
        var showEmpty = true
        orderDetail?.orderDetailList?.forEach {
            // showEmpty stays true only when no row has either a name or a goods id.
            if (it.goodsName.isNullOrEmpty().not() || it.goodsId.isNullOrEmpty().not()) {
                showEmpty = false
            }
            // With floating conversion on, the quantity is the assist amount when an assist unit
            // is selected and the base amount otherwise.
            val numValue = if (FloatingConversionUtils.isEnabled()) {
                if (FloatingConversionUtils.hasSelectedAssistUnit(it)) {
                    (it.assistUnitNum ?: it.floatingAssistNum)
                } else {
                    (it.baseNum ?: it.floatingBaseNum)
                }
            } else {
                it.num
            }
            val finalNum = MpsUtils.toDouble(numValue)
            // 正数累加到售出数量，负数取绝对值累加到退货数量
            if (finalNum > 0) {
                saleNum = numAddStr(saleNum, numValue)!!
            } else if (finalNum < 0) {
                imSpend = numAddStr(imSpend, MpsUtils.abs(numValue))!!
            }
            money = SimpleArith.add(money, MpsUtils.toDouble(it.transMoney))
        }

        //应收金额是否有变化
        val isChargeDiff = MpsUtils.toDouble(orderDetail?.receivableAmount) != money
        orderDetail?.receivableAmount = MpsUtils.changeValue(money)
        //售出数量
        orderDetail?.currentSaleNum = MpsUtils.changeValue(saleNum)
        //退货数量
        orderDetail?.currentRefundNum = "-" + MpsUtils.changeValue(imSpend)

        mIView!!.resetTotalPriceUi(orderDetail?.currentSaleNum, orderDetail?.currentRefundNum, showEmpty, isChargeDiff)
    }

    /**
     * true 表示需要补充空数据，
     * false 表示不需要动UI
     */
    fun needAppendData(datas: List<ProductBean>?): Boolean {
        // Counts rows with no name, no price and a null quantity; a null list counts as 12, so it
        // never asks for more rows. Two blank rows give true.
        val count = datas?.filter {
            it.goodsName.isNullOrEmpty() && it.num == null && it.unitPrice.isNullOrEmpty()
        }?.size ?: 12
        //空行少于三条时，需要补充空数据
        return count < 3
    }

    /**
     * Merges each candidate into the last matching row, adding the quantity and recomputing the
     * amount. Merged candidates are removed from the caller's products list, and the rest are
     * inserted right after the last non-blank row. Returns the insert index, or -1 when every
     * product was merged or the list was empty.
     */
    fun addProducts(
        orderDetail: SimpleOrderBean?,
        products: ArrayList<ProductBean>,
        merge: Boolean = true
    ): Int {
        if (orderDetail?.orderDetailList == null) orderDetail?.orderDetailList = arrayListOf()
        if (merge) {
            val iterator = products.iterator()
            while (iterator.hasNext()) {
                val candidate = iterator.next()
                val existing = orderDetail?.orderDetailList?.lastOrNull {
                    OrderProductMergeUtil.matchesOrderProductForMerge(it, candidate, 1)
                }
                if (existing != null) {
                    // ① 合并 generationRemark
                    OrderProductMergeUtil.mergeProductGenerationRemark(existing, candidate)
                    // ② 合并数量（浮动换算时按匹配层级分别累加）
                    if (FloatingConversionUtils.isEnabled()) {
                        FloatingConversionUtils.mergeQuantities(
                            existing, candidate, 1
                        )
                    } else {
                        existing.num = numAddStr(existing.num, candidate.num)
                    }
                    // ③ 重算金额
                    existing.transMoney = getTransMoney(existing.unitPrice, existing.num)
                    // 合并完成，不作为新行
                    iterator.remove()
                }
            }
        }
        //找到最后一行有实际数据的行，作为插入起点
        val startInsert = orderDetail?.orderDetailList?.indexOfLast {
            it.goodsName.isNullOrEmpty().not() ||
                    it.unitName.isNullOrEmpty().not() ||
                    it.num.isNullOrEmpty().not() ||
                    it.unitPrice.isNullOrEmpty().not()
        } ?: 0
        // Rows [A, B, blank, blank] give an insert index of 2, so the new rows come before the
        // trailing blanks; with only blank rows the index is 0.
        val startIndex = if (startInsert == -1) 0 else startInsert + 1


        orderDetail?.orderDetailList?.addAll(startIndex, products)
        OrderProductMergeUtil.updateOrderGenerationRemark(orderDetail)
        orderDetail?.orderDetailList?.let {
            // The adapter recomputes the whole list before the view refreshes and the totals are
            // recalculated.
            if (it.isNotEmpty()) mIView!!.mProductListAdapter.computeOrder(orderDetail.orderDetailList)
        }
        mIView?.refreshProduct()
        resetTotalPrice(orderDetail)
        return if (products.isNotEmpty()) {
            startIndex
        } else {
            -1
        }
    }

    fun refreshGdOrder(id: String) {
        mIView!!.showLoadingDialog()
        // Loads a copy of the order with the given id and clears its status and creation time,
        // with the source id recorded as hangupOrderId. A deleted-goods message takes precedence
        // over an expired-goods one. With a message, the view gets the message and the copy;
        // otherwise a clone event with type 1 and the current time is sent.
        mIModel.orderDetailCopy(id)
            .compose(RxSchedulers.compose())
            .subscribeOf({
                mIView?.onFailed(it)
            }) {
                mIView!!.hideLoadingDialog()
                var errorMessage = ""
                val new = it.apply {
                    orderStatus = ""
                    gmtCreate = ""
                    hangupOrderId = id
                    if (it.deleteData.isNullOrEmpty().not()) errorMessage =
                        "订单中存在已删除商品，复制时将自动过滤这类商品"
                    if (errorMessage.isEmpty()) {
                        if (it.expireData.isNullOrEmpty().not()) errorMessage =
                            "订单中存在已下架商品，复制时将自动过滤这类商品"
                    }
                }
                if (errorMessage.isNotEmpty()) {
                    mIView?.refreshGdOrderMsg(StringBuffer(errorMessage), new)
                } else {
                    val time = System.currentTimeMillis()
                    mIView?.onEventSimpleOrderClone(EventSimpleOrderClone(new, 1, time))
                }
            }
    }

}
