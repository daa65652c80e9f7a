/*
 * Runs a purchase-order entry screen. It keeps the draft order's row amounts and totals in step,
 * runs supplier, staff, product and spec searches, and walks an order through the submit checks
 * before the pay center opens or the order is saved. A view action calls a method here, which
 * makes an Rx call on SimpleOrderModel or MyRetrofit and hands the result back through view
 * callbacks. The draft SimpleOrderBean is changed in place the whole way. Submission goes
 * checkUnitAfter, validateMixedSpecNames, getGoodsUnitData, checkNeedStockCheckAfter,
 * getGoodsStockData, with afterUnitDialog, applyDisabledSkuChoices and afterStockDialog applying
 * the user's dialog choices. Late responses are dropped by comparing a draft-version snapshot, or
 * the product-search request and session counters, with their current values.
 */
package com.talderia.simple_order.order

import android.app.Dialog
import android.content.Intent
import com.alibaba.ha.adapter.service.tlog.TLogService
import com.peltafen.common.base.mvp.BasePresenter
import com.peltafen.common.extensions.subscribeOf
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.http.exception.DealException
import com.peltafen.common.http.module.RestError
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.constants.EnumConstants
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.OrderChoseEvent
import com.talderia.core.data.PricePrecision
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.RefreshGDCount
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.BtnMsgSingleListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.RecentlyOrderInfoMatcher
import com.talderia.core.utils.SimpleArith
import com.talderia.core.utils.ValueUtils
import com.talderia.core.utils.numAddStr
import com.talderia.core.utils.numMulStr
import com.talderia.core.utils.productBeanToOrderProduct
import com.talderia.core.utils.productBeanToOrderProductForSubmit
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.data.EditSimpleOrderFinishEvent
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.talderia.simple_order.data.SimpleSupplierDataBean
import com.talderia.simple_order.form.SimpleGoodsList
import com.uber.autodispose.AutoDispose
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.greenrobot.eventbus.EventBus

/**
 * Log tag passed to every TLogService call in this class.
 */
private const val TAG = "SimpleSaleOrderPurchasePresenter"

/**
 * Presenter that pairs a fresh SimpleOrderModel with the purchase fragment. T is the element type
 * the fragment's search popup receives, and the search methods cast their result lists to List<T>
 * unchecked, so T must fit every popup type used. roundMode is read from MpsUtils once, when the
 * presenter is built, and getTransMoney reads it on each call. Assigning a new mode leaves
 * existing row amounts untouched until checkPricePrecision recomputes them. Callbacks reach the
 * view through mIView, which may be null once detached; calls written with !! throw in that case.
 */
class SimpleSaleOrderPurchasePresenter<T> : BasePresenter<SimpleOrderModel, SimpleSaleOrderPurchaseFragment<T>>() {
    
    //价格舍入模式
    var roundMode: PricePrecision = MpsUtils.getPricePrecision()

    /**
     * Page counter for supplierSearch only. It resets to 1 when isFirst is true and advances after
     * each successful page, so a failed request fetches the same page again next time.
     */
    private var pageNo = 1

    /**
     * Page counter for searchProductByCode, kept public. It resets on a first search and advances
     * only after a response passes every staleness check and reaches the popup.
     */
    var productPageNo = 1

    /**
     * Sent with both the Gd save and the regular save. Only a successful Gd save clears it, so a
     * regular save leaves it set for later requests.
     */
    var scanRecordId: String? = null

    /**
     * Holds the one live product or spec search subscription. searchBillingSpecs,
     * searchProductByCode and invalidateProductSearchSession all clear it first, so starting any
     * of them disposes whichever search was still running.
     */
    private val productSearchDisposable = CompositeDisposable()
    /**
     * Incremented by every searchProductByCode call. A response whose captured id no longer equals
     * this value belongs to an older request and is dropped.
     */
    private var productSearchRequestId = 0L
    /**
     * Incremented per searchProductByCode call and used only in log lines, so one request's start,
     * response and drop messages can be matched up.
     */
    private var productSearchTraceId = 0L
    /**
     * Incremented only by invalidateProductSearchSession. Comparing it with the value captured
     * when a request started shows that the session was invalidated while the request was in
     * flight, even if no newer request began.
     */
    private var productSearchSessionId = 0L
    /**
     * Set true when a product search starts and false on invalidation. A response that arrives
     * while it is false is discarded, and no popup opens.
     */
    private var productSearchPopupEnabled = false

    /**
     * Builds a new model on each call, so calls share no state through the model.
     */
    override fun getModel(): SimpleOrderModel {
        return SimpleOrderModel()
    }

    override fun onDataStart() {
    }

    /**
     * 计算商品金额
     */
    fun getTransMoney(price: String?, num: String?): String {
        // The mode's round and scale go to numMulStr, so rounding is applied to the product, not
        // to either input. For example, price "2.5" and num "3" give 7.5 before rounding, and
        // MpsUtils.changeValue then shapes the string.
        val mode = roundMode
        return MpsUtils.changeValue(numMulStr(price, num, mode.round, mode.scale))
    }

    /**
     * 切换进位模式 之后重新计算商品金额
     */
    fun checkPricePrecision(orderDetail: SimpleOrderBean?) {
        // A null order or a null row list does nothing. A row missing either its price or its
        // quantity keeps its old transMoney, so such rows are not recomputed after a mode change.
        orderDetail?.apply {
            orderDetailList?.apply {
                forEach {
                    if (!it.costPriceLocal.isNullOrEmpty() && !it.num.isNullOrEmpty()) {
                        it.transMoney = getTransMoney(it.costPriceLocal, it.num)
                    }
                }
            }
        }
    }

    /**
     * 搜索供应商
     */
    @Suppress("UNCHECKED_CAST")
    fun supplierSearch(combineKey: String, isFirst: Boolean) {
        // isFirst restarts paging; otherwise the page after the last successful one is fetched.
        // The same flag is passed on to showSearchPop.
        if (isFirst) {
            pageNo = 1
        }
        mIModel?.apply {
            supplierSearch(combineKey, pageNo).compose(RxSchedulers.compose()).subscribeOf({
                //请求失败
                mIView?.onFailed(it)
            }) {
                mIView?.apply {
                    // Supplier results use popup type 1, and the response list is cast unchecked
                    // to List<T>.
                    showSearchPop(1, it.list as List<T>, isFirst)
                }
                pageNo++
            }
        }
    }

    /**
     * 获取员工数据
     */
    fun getStaffData() {
        // Looks up staff data for the logged-in user id and passes it to setStaffData with false
        // as the second argument.
        val uid = MUserManager.getUserID()
        mIModel?.getModifyStaffData(uid)?.compose(RxSchedulers.compose())?.subscribeOf({
                //请求失败
                mIView?.onFailed(it)
        }) {
            mIView?.setStaffData(it, false)
        }
    }

    /** 保存挂单 */
    fun orderGDSave(orderDetail: SimpleOrderBean?) {
        // Charge rows whose amount MpsUtils.isPriceNotEmpty rejects are blanked to an empty string
        // before sending.
        orderDetail?.orderChargeDetailList?.forEach {
            if (!MpsUtils.isPriceNotEmpty(it.amount)) {
                it.amount = ""
            }
        }
        // The status code is written onto the caller's draft itself, not only onto the request, so
        // it stays on the order object after this call.
        orderDetail?.purchaseStatus = "5"
        // Rows are converted with the order's generation remark and the view's comeFromEdit flag.
        // The !! throws if no view is attached here.
        val products = orderDetail?.orderDetailList.productBeanToOrderProductForSubmit(
            orderDetail?.generationRemark, true, mIView!!.comeFromEdit
        )
        val bean = SimpleOrderRequestBean(
            address = orderDetail?.address,
            remark = orderDetail?.remark,
            generationRemark = orderDetail?.generationRemark,
            storeId = orderDetail?.storeId,
            supplierId = orderDetail?.supplierId,
            supplier = orderDetail?.supplier,
            employeeId = orderDetail?.employeeId,
            employeeName = orderDetail?.employeeName,
            hangupOrderId = orderDetail?.hangupOrderId,
            smallChangeAmount = orderDetail?.smallChangeAmount,
            receivableAmount = orderDetail?.receivableAmount,
            purchaseStatus = orderDetail?.purchaseStatus,
            orderDetailList = products,
            orderChargeDetailList = orderDetail?.orderChargeDetailList,
            otherAmount = orderDetail?.otherAmount,
            otherAmountRemark = orderDetail?.otherAmountRemark,
            gmtCreate = orderDetail?.gmtCreate,
            uniqueKey = orderDetail?.uniqueKey,
            scanRecordId = scanRecordId
        )
        // Only an edit sends the order id; a new Gd order goes without one.
        if(mIView!!.comeFromEdit){
            bean.id = orderDetail?.id
        }
        mIView?.showLoadingDialog()
        mIModel!!.orderGDSaveForPurchase(
            bean
        ).compose(RxSchedulers.compose()).subscribeOf(
            {
                //请求失败
                mIView?.onFailed(it)
            }) {
                mIView?.hideLoadingDialog()
                // A null or empty data list counts as failure and only shows a toast. A non-empty
                // list stores the chosen employee id and name under keys prefixed with
                // MUserManager.getOnlyKey(), so each user keeps their own values.
                if (it?.data.isNullOrEmpty()) ToastUtils.showToast("挂单失败")
                it?.data?.apply {
                    if (isNotEmpty()) {
                        KVUtils.get().putString(MUserManager.getOnlyKey()+ Constants.PURCHASE_USER_ID_KEY, orderDetail?.employeeId)
                        KVUtils.get().putString(MUserManager.getOnlyKey()+ Constants.PURCHASE_USER_NAME_KEY, orderDetail?.employeeName)
                        ToastUtils.showToast("挂单成功")
                        // Clearing the scan record and resetting the page keep the next order from
                        // reusing this one's scan id. getGdOrderListCount then refreshes the Gd
                        // counter.
                        scanRecordId = null
                        mIView!!.resetPage()
                        getGdOrderListCount()
                    }
                }
            }
    }

    /** 获取挂单数量 */
    fun getGdOrderListCount() {
        // The count request sends an empty parameter map. A null data field leaves the view's
        // count as it was.
        val params = HashMap<String, Any?>()
        mIModel!!.getGdOrderListCountForPurchase(
            params
        ).compose(RxSchedulers.compose()).subscribeOf(
            {
                //请求失败
                mIView?.onFailed(it)
            }) {
                it?.data?.apply {
                    mIView!!.setGdListCount(this)
                }
            }
    }

    /** 获取当前选中的供应商详情 */
    fun getSupplierDetailData(orderDetail: SimpleOrderBean?) {
        // With no supplier id there is nothing to fetch, and the view is not called.
        if(orderDetail?.supplierId.isNullOrEmpty()){
            return
        }
        // Takes a snapshot of the draft version before the call. If the view has moved to a newer
        // version when the response lands, the supplier data is ignored, so an older supplier
        // cannot overwrite a newer choice. A detached view yields 0.
        val reqVersion = mIView?.snapshotOrderDraftVersion() ?: 0L
        mIModel?.getSupplierDetailData(orderDetail?.supplierId!!)?.compose(RxSchedulers.compose())?.subscribeOf({
            //请求失败
            mIView?.onFailed(it)
        }) {
            // When the view is gone the version check is skipped, and the null-safe call after it
            // does nothing.
            if (mIView != null && !mIView!!.isOrderDraftVersionValid(reqVersion)) {
                TLogService.logi(TAG, "getSupplierDetailData", "草稿已变更，忽略过期供应商详情回包 reqVersion=$reqVersion")
                return@subscribeOf
            }
            mIView?.setSupplierData(SimpleSupplierDataBean.fromSupplierBean(it),true)
        }
    }

    /**
     * Lets callers check that a view is attached before starting work that needs one.
     */
    fun hasAttachedView(): Boolean = mIView != null

    /** 获取商品上次采购价格 */
    fun getSupplierLastBuyPrice(orderDetail: SimpleOrderBean?, comeFromOrder: Boolean? = false) {
        // Clears every row's last-sale price marks, collects distinct goods ids, and then either
        // fetches last purchase data for them or refreshes the view at once. The results lead
        // either to showPriceChangeDialog, when a new order's price would change, or straight to
        // refreshUI.
        if (orderDetail == null) {
            return
        }
        // The reset runs on every row before any request, so stale price marks disappear even when
        // no request is made. Duplicate and empty goods ids are skipped, so two rows of the same
        // goods send a single id.
        val ids = ArrayList<String>()
        orderDetail.apply {
            orderDetailList?.forEach {
                //售价
                it.recentlySalePrice = null
                //选择未填写
                it.isNotFillRecentlySalePriceLocal = false
                val goodsId = it.goodsId
                if (!ids.contains(goodsId) && !goodsId.isNullOrEmpty()) {
                    ids.add(goodsId)
                }
            }
        }
        // Without a supplier or without any goods id, the else branch refreshes the view directly.
        if (!orderDetail.supplierId.isNullOrEmpty() && ids.isNotEmpty()) {
            val caller = mIView
            if (caller == null) {
                TLogService.loge(TAG, "getSupplierLastBuyPrice", "mIView 为空，跳过上次成交价请求")
                return
            }
            caller.showLoadingDialog()
            // Taken after showLoadingDialog; the success and error callbacks both compare against
            // it.
            val reqVersion = caller.snapshotOrderDraftVersion()
            val params = HashMap<String, Any?>()
            params["supplierId"] = orderDetail.supplierId
            params["goodsIdList"] = ids
            /* 当前采购单id */
            orderDetail.id?.let {
                if (!it.isNullOrEmpty()) {
                    params["orderId"] = orderDetail.id
                }
            }
            mIModel!!.getCommodityLastBuyPrice(
                params
            ).compose(RxSchedulers.compose()).subscribeOf(
            {
                //请求失败
                mIView?.onFailed(it)
                // On failure the error is reported first, then the view is refreshed with the
                // reset rows unless the draft changed meanwhile. With a detached view the check is
                // skipped and the refresh does nothing.
                if (mIView != null && !mIView!!.isOrderDraftVersionValid(reqVersion)) {
                    TLogService.logi(TAG, "getSupplierLastBuyPrice", "草稿已变更，忽略过期成交价错误回包 reqVersion=$reqVersion")
                    return@subscribeOf
                }
                mIView?.refreshUI(orderDetail, comeFromOrder)
            }) {
                mIView?.hideLoadingDialog()
                // Unlike the error path, a detached view here also ends the callback.
                if (mIView == null || !mIView!!.isOrderDraftVersionValid(reqVersion)) {
                    TLogService.logi(TAG, "getSupplierLastBuyPrice", "草稿已变更，忽略过期成交价回包 reqVersion=$reqVersion")
                    return@subscribeOf
                }
                it?.apply {
                    // Each returned product gets setPurchaseUnitPrice, and its id is then copied
                    // into goodsId, the field the order rows carry.
                    forEach { product ->
                        product.setPurchaseUnitPrice()
                        product.goodsId = product.id
                    }
                    val skuList = this
                    //是否多规格
                    val isMoreSpec = MpsUtils.hasConfigCheck("multi_spec_flag")
                    var showDialog = false
                    orderDetail.orderDetailList?.forEach { orderProduct ->
                        orderProduct.apply {
                            if (goodsId.isNullOrEmpty()) {
                                return@forEach
                            }
                            // The matched sku's units are searched for one whose name equals the
                            // row's unit name exactly. A row with no matching sku or unit gets
                            // null here.
                            var gpSku = RecentlyOrderInfoMatcher.findSku(skuList, orderProduct, isMoreSpec)
                            //查找同名单位
                            var gpUnit : ProductUnitBean? = gpSku?.simpleGoodsUnitVOList?.firstOrNull {
                                it.unitName == orderProduct.unitName
                            }
                            // For config values "0" and "1", the row takes the matched unit's last
                            // sale price, or null if no unit matched. For "2" the price stays
                            // null, and because the supplier is known here, a row whose unit has
                            // no last price, or that has no unit, is flagged
                            // isNotFillRecentlySalePriceLocal. Any other value leaves the price
                            // null from the reset.
                            when(Constants.systemConfigMap["simple_sale_selection_with_price"]) {
                                "0" -> {
                                    orderProduct.recentlySalePrice = gpUnit?.recentlySalePrice
                                }
                                "1" -> {
                                    orderProduct.recentlySalePrice = gpUnit?.recentlySalePrice
                                }
                                "2" -> {
                                    orderProduct.recentlySalePrice = null
                                    if (!orderDetail.supplierId.isNullOrEmpty()) {
                                        if (gpUnit?.recentlySalePrice.isNullOrEmpty()) {
                                            orderProduct.isNotFillRecentlySalePriceLocal = true
                                        }
                                    }
                                }
                            }
                            //名称修改了
                            if (gpUnit != null) {
                                orderProduct.unitName = gpUnit.unitName
                            }
                            // applySku runs only when a sku matched; unmatched rows keep their sku
                            // data.
                            if (gpSku != null) {
                                RecentlyOrderInfoMatcher.applySku(orderProduct, gpSku)
                            }
                            // Only a new order entered directly computes a candidate price into
                            // costPriceLocalTemp. Edits and rows that come from an order keep
                            // their prices and never raise the dialog.
                            if (orderDetail.comeFromEdit != true && comeFromOrder != true) {
                                // Example: with "1" and a last sale price of "12", the candidate
                                // is "12". With no last price, it falls back to the matched unit's
                                // sale price, or without a unit to the row's own price, which
                                // changes nothing. "0" skips the last sale price, and any other
                                // value gives null.
                                val lastPrice = when(Constants.systemConfigMap["simple_sale_selection_with_price"]) {
                                    "0" -> {
                                        if (gpUnit != null) gpUnit.unitSalePrice else costPriceLocal
                                    }
                                    "1" -> {
                                        if(MpsUtils.isPriceNotEmpty(orderProduct.recentlySalePrice)) {
                                            orderProduct.recentlySalePrice
                                        }else{
                                            if (gpUnit != null) gpUnit.unitSalePrice else costPriceLocal
                                        }
                                    }
                                    else -> {
                                        null
                                    }
                                }
                                costPriceLocalTemp = lastPrice
                                // Prices are compared as doubles, so "10" and "10.00" count as
                                // equal. One differing row is enough to show the dialog.
                                if (MpsUtils.toDouble(costPriceLocal) != MpsUtils.toDouble(costPriceLocalTemp)) {
                                    showDialog = true
                                }
                            }
                        }
                    }
                    // The dialog path does not refresh here; changeSupplierBuyPrice later applies
                    // the candidates held in costPriceLocalTemp.
                    if (showDialog) {
                        mIView?.showPriceChangeDialog()
                    }else{
                        mIView?.refreshUI(orderDetail, comeFromOrder)
                    }
                }
            }
        }else{
            mIView?.apply {
                refreshUI(orderDetail, comeFromOrder)
            }
        }
    }

    /** 将上次购入商品与当前购入商品价格替换 */
    fun changeSupplierBuyPrice(orderDetail: SimpleOrderBean?) {
        orderDetail?.orderDetailList?.forEach {
            // Every row with a goods id takes its temp price, including null, and the temp field is
            // cleared so it cannot be applied twice. The amount is recomputed only when both price
            // and quantity are present.
            if (it.goodsId.isNullOrEmpty()) return@forEach
            it.costPriceLocal = it.costPriceLocalTemp
            it.costPriceLocalTemp = null
            it.transMoney =
                if (!it.costPriceLocal.isNullOrEmpty() && !it.num.isNullOrEmpty()) getTransMoney(it.costPriceLocal, it.num)
                else null
        }
        // Passes true in the slot where getSupplierLastBuyPrice passes comeFromOrder. The !!
        // throws when no view is attached.
        mIView!!.refreshUI(orderDetail, true)
    }

    /** 搜索员工 */
    @Suppress("UNCHECKED_CAST")
    fun employeesSearch(searchWord: String = "") {
        // Employee results use popup type 2 and are always shown as a first page. The default
        // search word is empty.
        mIModel!!.employeesSearch(searchWord).compose(RxSchedulers.compose()).subscribeOf({
                //请求失败
                mIView?.onFailed(it)
        }) {
            mIView?.showSearchPop(2, it as List<T>, true)
        }
    }

    /** 调用接口 检查单位是否正确 最终提交 */
    fun checkUnitAfter(finalOrderDetail : SimpleOrderBean?){
        //如果没商品直接提交
        if(finalOrderDetail?.orderDetailList.isNullOrEmpty()) {
            // With no rows, both the unit and stock checks are skipped and the pay center opens at
            // once.
            mIView!!.startPayCenter(finalOrderDetail)
            return
        }
        //商品名与已确认的商品名不一致时，清空商品与规格id，按新商品提交
        finalOrderDetail?.orderDetailList?.forEach {
            // A row whose name no longer equals its confirmed name loses its goods id, sku id,
            // confirmed name and sku ids, so it is submitted as new goods. For example, confirmed
            // "Apple" retyped as "Apple 2". Rows flagged isNationalGoodsBarCode keep their ids,
            // and rows that were never confirmed are left alone.
            if(!it.committedGoodsName.isNullOrEmpty() && it.goodsName != it.committedGoodsName && true != it.isNationalGoodsBarCode){
                it.goodsId = null
                it.skuId = null
                it.committedGoodsName = null
                it.simpleGoodsSkuVOList?.forEach { sku ->
                    sku.skuCode = null
                    sku.id = null
                }
            }
        }
        // ===== 拦截：同名商品中，不能有些有规格名、有些为空 =====
        if (validateMixedSpecNames(finalOrderDetail)) {
            return
        }
        // Reached only when the spec-name check passes.
        getGoodsUnitData(finalOrderDetail)
    }

    /**
     * 校验同名商品（goodsName 相同）中，规格名（specName）要么全部为空，要么全部非空。
     * 若发现混合情况（有的有 specName，有的没有），不允许提交。
     *
     * @return true 表示已发现异常并中断提交流程，调用处应直接 return；false 表示通过校验，可继续后续流程。
     */
    private fun validateMixedSpecNames(finalOrderDetail: SimpleOrderBean?): Boolean {
        // 非多规格开关场景，不走此校验
        if (!MpsUtils.hasConfigCheck("multi_spec_flag")) {
            // The check runs only when multi-spec is on; otherwise it returns false and submission
            // continues.
            return false
        }

        // Example: rows "A"/"Red", " A"/blank and "B"/blank. Names are trimmed before grouping, so
        // both A rows share a group with one named and one blank spec, and only the blank A row is
        // marked. B's group is all blank, so it passes. Rows with a blank name are left out
        // entirely.
        val orderDetailList: List<ProductBean> = finalOrderDetail?.orderDetailList.orEmpty()
        // 只看有商品名的行，过滤掉空行
        val effectiveRows: List<ProductBean> = orderDetailList.filter { !it.goodsName.isNullOrBlank() }

        // 按商品名分组
        val sameMap = effectiveRows.groupBy { it.goodsName.orEmpty().trim() }

        // 过滤出“同名列表”中，既有无规格又非无规格的分组
        val groupsHasMixedSpec = sameMap.values.filter { group ->
            val hasNonEmpty = group.any { !it.specName.isNullOrBlank() }
            val hasEmpty = group.any { it.specName.isNullOrBlank() }
            hasNonEmpty && hasEmpty
        }

        val mixedRows = groupsHasMixedSpec.flatten()

        if (mixedRows.isEmpty()) {
            return false
        }

        // Only blank-spec rows in mixed groups are marked; the rows with a spec name stay as they
        // are.
        val errorRows = mixedRows.filter { it.specName.isNullOrBlank() }
        // 标记特殊报错rows
        errorRows.forEach {
            it.specErrorLocal = true
        }
        // The whole list is refreshed so the marks show, and returning true stops checkUnitAfter
        // before the unit request.
        mIView?.refreshAllListData(finalOrderDetail)

        ToastUtils.showToast("规格名称为空")
        return true
    }

    /** 调用接口  检查库存是否正确 */
    fun checkNeedStockCheckAfter(finalOrderDetail : SimpleOrderBean?){
        //如果没商品直接跳转收银台
        if(finalOrderDetail?.orderDetailList.isNullOrEmpty()) {
            // With no rows, the pay center opens directly.
            mIView!!.startPayCenter(finalOrderDetail)
            return
        }
        //true--可以超卖 false--不能超卖
        val allowSale = MpsUtils.hasConfigCheck("simple_allot_oversell")
        // When the oversell config is on, the stock request is skipped and the pay center opens;
        // otherwise getGoodsStockData checks stock first.
        if (!allowSale) {
            getGoodsStockData(finalOrderDetail)
        }else{
            mIView!!.startPayCenter(finalOrderDetail)
        }
    }

    /**
     * Sends the order id, the rows converted for checking and type 2, then matches each returned
     * entry to an order row by uniqueId. Each match updates the row's ids, units and prices and
     * sets its error marks, after which dialogs and toasts follow. Only a result with no problem
     * continues to checkNeedStockCheckAfter.
     */
    private fun getGoodsUnitData(finalOrderDetail : SimpleOrderBean?){
        mIView!!.showLoadingDialog()
        val map = HashMap<String, Any?>()
        map["id"] = finalOrderDetail?.id
        map["orderDetailList"] = finalOrderDetail?.orderDetailList.productBeanToOrderProduct(true)
        map["type"] = 2
        mIModel!!.checkGoodsUnit(map).compose(RxSchedulers.compose()).subscribeOf({
                //请求失败
                mIView?.onFailed(it)
        }) {
            mIView!!.hideLoadingDialog()
            if(it.isNotEmpty()) {
                //不允许修改为 无单位 的商品
                val errorPuns = ArrayList<ProductBean>()
                //规格已禁用的商品
                val errorListForSkuError = ArrayList<ProductBean>()
                //存在售卖禁用商品，不允许继续下去
                var isForbid = false
                //商品异常
                var goodsErrorFlag = false
                //允许添加几个商品单位 异常
                var unitCountErrorFlag = false

                // 规格名称被修改
                var specErrorSkuNameFlag = false
                // 规格异常
                var specErrorFlag = false
                // Every row is compared with every returned entry. Rows with no entry of the same
                // uniqueId keep their earlier ids and marks.
                finalOrderDetail?.orderDetailList?.forEach { it1 ->
                    it.forEach { it2 ->
                        if (it1.uniqueId == it2.uniqueId) {
                            it1.goodsId = it2.goodsId
                            it1.skuId = it2.skuId
                            // A placeholder sku is added when a row has none, so the returned
                            // units and the purchase-price copy below have a sku to land on.
                            if (it1.simpleGoodsSkuVOList.isNullOrEmpty()) {
                                it1.simpleGoodsSkuVOList = ArrayList()
                                it1.simpleGoodsSkuVOList?.add(ProductSkuBean())
                            }
                            it1.simpleGoodsSkuVOList?.firstOrNull()?.apply {
                                //返回的单位按原单位倍率合并
                                if (it2.goodsUnitVOS != null) {
                                    // Units are merged by
                                    // FloatingConversionUtils.mergeReturnedUnitRatios against the
                                    // row's own units. A null unit list leaves the sku's units as
                                    // they were.
                                    this.simpleGoodsUnitVOList =
                                        FloatingConversionUtils.mergeReturnedUnitRatios(it1, it2.goodsUnitVOS!!)
                                }
                            }
                            // Moves purchase history into the sale-price fields of the first sku,
                            // the same sku the units were merged into.
                            applyPurchaseCheckUnitPrice(it1.simpleGoodsSkuVOList?.firstOrNull())
                            //无单位 异常
                            if (it2.invalidUnit == 1) {
                                errorPuns.add(it1)
                            }
                            //售卖禁用（已禁用）
                            if (it2.isUnable == 1) {
                                // enable is set back to 1 on every matched row, so a row disabled
                                // by an earlier check is enabled again once the server stops
                                // reporting it.
                                it1.enable = 0
                                isForbid = true
                            }else{
                                it1.enable = 1
                            }
                            //商品异常
                            if (it2.goodsError == 1) {
                                goodsErrorFlag = true
                                // The error mark is likewise cleared when the entry carries no
                                // goods error.
                                it1.errorLocal = 1
                            }else{
                                it1.errorLocal = 0
                            }
                            //允许添加几个商品单位 异常
                            if (it2.unitCountError == 1) {
                                it1.needChange = true
                                unitCountErrorFlag = true
                            }
                            // Either spec error marks the row, and the disabled-name mark is reset
                            // before the next check decides it.
                            val specErrorLocal = it2.specError == 1 || it2.specNameModifiedError == 1
                            it1.specErrorLocal = specErrorLocal
                            it1.specNameDisableErrorLocal = false
                            if(it2.specError == 1) {
                                specErrorFlag = true
                            }
                            if(it2.specNameModifiedError == 1) {
                                specErrorSkuNameFlag = true
                            }
                            // A disabled spec name overrides the spec error mark. The row records
                            // its current sku id as originalSkuIdLocal, and a copy holding the sku
                            // that matches skuId, or else the first sku, goes to the dialog list.
                            // applyDisabledSkuChoices later treats a copy as changed only if its
                            // skuId no longer equals that original.
                            if (it2.specNameDisableError == 1) {
                                it1.specErrorLocal = false
                                val sku = it1.simpleGoodsSkuVOList?.firstOrNull {
                                    it.id == it1.skuId
                                }?: it1.simpleGoodsSkuVOList?.firstOrNull()
                                it1.specNameDisableErrorLocal = true
                                it1.originalSkuIdLocal = it1.skuId
                                errorListForSkuError.add(
                                    it1.copy(
                                        skuId = sku?.id ?: it1.skuId,
                                        specName = sku?.specName ?: it1.specName,
                                        specNameDisableErrorLocal = true,
                                        originalSkuIdLocal = sku?.id ?: it1.skuId
                                    )
                                )
                            }
                        }
                    }
                }
                //允许添加几个商品单位 异常
                if(unitCountErrorFlag) {
                    // The dialog's only button deletes the offending rows through
                    // deleteAllMorePro. requireContext()!! throws if no view is attached.
                    PSMsgDialog(mIView?.requireContext()!!).setMsg("已有商品的单位数量超过了限制，请删除").setSingle("确定")
                        .setBtnSingleListener_2(object : BtnMsgSingleListener {
                            override fun onBtnOkClick() {
                                mIView!!.deleteAllMorePro(finalOrderDetail)
                            }

                        }).show()
                }
                // When goods errors and disabled goods both occur, the goods-error toast is the
                // one shown.
                if(goodsErrorFlag || isForbid) {
                    if (goodsErrorFlag) {
                        ToastUtils.showToast("商品信息异常，请检查.")
                    }else{
                        ToastUtils.showToast("存在失效商品，请检查.")
                    }
                    mIView?.refreshAllListData(finalOrderDetail)
                }

                if(specErrorSkuNameFlag || specErrorFlag) {
                    mIView?.refreshAllListData(finalOrderDetail)
                    // When both spec flags are set, the modified-name message is the one shown.
                    ToastUtils.showToast(if(specErrorSkuNameFlag)"部分规格名称被修改，请重新选择" else "规格信息异常，请检查")
                }

                if(errorListForSkuError.isNotEmpty()) {
                    // The user's choices come back through this callback and are applied by
                    // applyDisabledSkuChoices.
                    mIView?.showDisabledSkuDialog(errorListForSkuError) { enableSpecs, deletedIds, changedRows ->
                        applyDisabledSkuChoices(enableSpecs, deletedIds, changedRows, finalOrderDetail)
                    }
                }
                // 单位异常
                if(errorPuns.isNotEmpty() && errorListForSkuError.isEmpty()) {
                    // The unit dialog is held back while a disabled-spec dialog is shown, so at
                    // most one of the two opens per check.
                    mIView!!.showUnitCheckDialog(finalOrderDetail, errorPuns)
                }

                // Any single problem stops the flow here, so stock is never checked for an order
                // that still has a unit, spec or goods issue.
                if(!isForbid && !goodsErrorFlag && !unitCountErrorFlag && !specErrorFlag && !specErrorSkuNameFlag && errorListForSkuError.isEmpty() && errorPuns.isEmpty()) {
                    checkNeedStockCheckAfter(finalOrderDetail)
                }
            }else{
                // An empty result counts as a pass and goes straight on to the stock step.
                checkNeedStockCheckAfter(finalOrderDetail)
            }
        }
    }

    /**
     * Applies the disabled-spec dialog's result. Rows whose uniqueId is in deletedIds are removed
     * from the order and from the view. Rows whose chosen sku differs from the recorded
     * originalSkuIdLocal take over the chosen copy's goods, sku, unit, quantity and price fields.
     * The selected specs are then enabled through batchEnableSku. The method does not restart the
     * submit checks itself.
     */
    internal fun applyDisabledSkuChoices(
        enableSpecs: List<Map<String, String>>,
        deletedIds: List<String>,
        changedRows: List<ProductBean>,
        order: SimpleOrderBean?
    ) {
        val allList = order?.orderDetailList
        allList?.removeAll { it.uniqueId in deletedIds }
        if (deletedIds.isNotEmpty()) {
            mIView?.removeOrderRows(deletedIds)
        }

        // Rows the user left on the original sku are filtered out. For example, a copy with skuId
        // "s2" and originalSkuIdLocal "s1" is applied, while one still on "s1" is not.
        val changedSnapshot = changedRows.filter { it.skuId != it.originalSkuIdLocal }
        changedSnapshot.forEach { bean ->
            order?.orderDetailList?.firstOrNull { it.uniqueId == bean.uniqueId }?.let { target ->
                target.goodsId = bean.goodsId
                target.skuId = bean.skuId
                target.specName = bean.specName
                target.simpleGoodsSkuVOList = bean.simpleGoodsSkuVOList
                target.unitName = bean.unitName
                target.unitId = bean.unitId
                target.ratio = bean.ratio
                target.num = bean.num
                target.unitPrice = bean.unitPrice
                target.costPriceLocal = bean.costPriceLocal
                target.baseNum = bean.baseNum
                target.baseUnitName = bean.baseUnitName
                target.assistUnitNum = bean.assistUnitNum
                target.assistUnitName = bean.assistUnitName
                target.floatingBaseNum = bean.floatingBaseNum
                target.floatingAssistNum = bean.floatingAssistNum
                target.floatingPriceUnitName = bean.floatingPriceUnitName
                target.floatingSelectionUnitName = bean.floatingSelectionUnitName
                // The generation remark is emptied and transMoney recomputed from the copied price
                // and quantity, so the row keeps nothing computed for the old sku.
                target.generationRemark = ""
                target.transMoney = getTransMoney(target.costPriceLocal, target.num)
            }
        }
        // The list is refreshed before the enable request, so deletions and replacements show even
        // if enabling fails.
        mIView?.refreshAllListData(order)
        // 启用所选的已禁用规格
        if (enableSpecs.isEmpty()) {
            return
        }
        // An empty enable list ends the method without a request; otherwise the loading dialog is
        // hidden on both success and failure.
        mIView!!.showLoadingDialog()
        mIModel!!.batchEnableSku(enableSpecs).compose(RxSchedulers.compose()).subscribeOf({
                mIView!!.hideLoadingDialog()
                //请求失败
                mIView!!.onFailed(it)
        }) {
            mIView!!.hideLoadingDialog()
        }
    }

    /**
     * Applies the unit-check dialog's result. Rows whose uniqueId is in uniqueIds are removed, and
     * rows matching an edited item take its price, ratio, unit, stock, skus, sale flags and last
     * sale price, plus the floating fields when floating conversion is on. Generation remarks are
     * then rebuilt, the list refreshed and the totals recomputed.
     */
    fun afterUnitDialog(orderDetail: SimpleOrderBean?, uniqueIds: List<String>, productItems: List<ProductBean>){
        orderDetail?.apply {
            // An explicit iterator lets rows be removed while the list is walked, without a
            // concurrent-modification error.
            val iterator = orderDetailList?.iterator()
            iterator?.apply {
                while (hasNext()){
                    val pb = next()
                    //删除的商品移除
                    var flag = uniqueIds.any {
                        pb.uniqueId == it
                    }
                    if (flag){
                        remove()
                        continue
                    }
                    //名字、数量、单价异常商品提交进去
                    productItems.forEach {
                        if(pb.uniqueId == it.uniqueId){
                            // The placeholder unit "无单位" is stored as null. For example, a row
                            // with no unit name, edited to "无单位" with the same unit id and ratio,
                            // compares "" with "" and does not count as a unit change. With
                            // floating conversion on, only the base and assist unit names are
                            // compared.
                            val newUnitName = if (it.unitName == "无单位") null else it.unitName
                            //浮点换算开启时比较单一单位和辅助单位，否则比较单位ID/名称
                            val isUnitChanged = if (FloatingConversionUtils.isEnabled) {
                                (pb.baseUnitName != it.baseUnitName) || (pb.assistUnitName != it.assistUnitName)
                            } else {
                                (pb.unitId != it.unitId) || ((pb.unitName ?: "") != (newUnitName ?: "") || pb.ratio != it.ratio)
                            }
                            //设置新价格
                            pb.apply {
                                costPriceLocal = it.costPriceLocal
                                // transMoney is computed from the edited item's price and
                                // quantity.
                                transMoney = getTransMoney(it.costPriceLocal, it.num)
                                ratio = it.ratio
                                unitName = newUnitName
                                realStockNum = it.realStockNum
                                simpleGoodsSkuVOList = it.simpleGoodsSkuVOList
                                isAdd = it.isAdd
                                isSale = it.isSale
                                recentlySalePrice = it.recentlySalePrice
                                // 浮点换算开启时同步浮点字段
                                if (FloatingConversionUtils.isEnabled) {
                                    baseNum = it.baseNum
                                    baseUnitName = it.baseUnitName
                                    assistUnitNum = it.assistUnitNum
                                    assistUnitName = it.assistUnitName
                                    isFloat = it.isFloat
                                    floatingBaseNum = it.floatingBaseNum
                                    floatingAssistNum = it.floatingAssistNum
                                    floatingPriceUnitName = it.floatingPriceUnitName
                                    floatingTemporaryAssistUnit = it.floatingTemporaryAssistUnit
                                    floatingAssistUnitIsSale = it.floatingAssistUnitIsSale
                                    floatingAssistUnitIsPrice = it.floatingAssistUnitIsPrice
                                    floatingAssistUnitRatio = it.floatingAssistUnitRatio
                                    floatingPriceManuallyAdjusted = it.floatingPriceManuallyAdjusted
                                    floatingInfoInvalid = false
                                    // Floating info is marked valid, and configure runs after the
                                    // row's fields are copied, so it works on the new units.
                                    FloatingConversionUtils.configure(this, 2)
                                }
                            }
                            // Only a real unit change empties the generation remark; a price-only
                            // edit keeps it.
                            if (isUnitChanged)
                                pb.generationRemark = ""

                        }
                    }
                }
            }
        }
        // Remarks are rebuilt after all removals and edits, and the list refresh and totals
        // follow.
        OrderProductMergeUtil.updateOrderGenerationRemark(orderDetail)
        mIView?.refreshAllListData(orderDetail)
        //更新总价
        resetTotalPrice(orderDetail)
    }

    /**
     * Copies each unit's purchase history into its sale-history fields and sets the unit sale
     * price to cost × ratio, so code that reads sale fields sees purchase data. For example,
     * costPrice "10" and ratio "12" give "120", and an empty cost price gives null. A null sku
     * does nothing.
     */
    private fun applyPurchaseCheckUnitPrice(sku: ProductSkuBean?) {
        if (sku == null) {
            return
        }
        sku.recentlySalePrice = sku.recentlyPurchasePrice
        sku.simpleGoodsUnitVOList?.forEach { unit ->
            unit.recentlySalePrice = unit.recentlyPurchasePrice
            unit.recentlySaleNum = unit.recentlyPurchaseNum
            unit.recentlySaleTime = unit.recentlyPurchaseTime
            unit.unitSalePrice = if (!sku.costPrice.isNullOrEmpty()) {
                MpsUtils.multiplyAsString(sku.costPrice, unit.ratio)
            } else {
                null
            }
        }
    }

    /**
     * Sends the same payload shape as the unit check to the stock endpoint. A non-empty result
     * copies stock onto matching rows and opens the stock dialog with those rows, even if none
     * matched. An empty result goes straight to the pay center.
     */
    private fun getGoodsStockData(finalOrderDetail : SimpleOrderBean?){
        mIView!!.showLoadingDialog()
        val map = HashMap<String, Any?>()
        map["id"] = finalOrderDetail?.id
        map["orderDetailList"] = finalOrderDetail?.orderDetailList.productBeanToOrderProduct(true)
        map["type"] = 2
        mIModel!!.checkGoodsStock(map).compose(RxSchedulers.compose()).subscribeOf({
                //请求失败
                mIView?.onFailed(it)
        }) {
            mIView!!.hideLoadingDialog()
            if(it.isNotEmpty()) {
                val finalList = ArrayList<ProductBean>()
                finalOrderDetail?.orderDetailList?.forEach { it1 ->
                    it.forEach { it2 ->
                        if (finalList.any { f -> f === it1 }) return@forEach
                        //按商品名匹配，多规格时再比较规格名
                        var flag = (it1.goodsName == it2.goodsName)
                        //是否多规格
                        val isMoreSpec = MpsUtils.hasConfigCheck("multi_spec_flag")
                        // Rows are matched by goods name, not by id. With multi-spec on, a row
                        // that has a spec name must also match the entry's spec name, while a row
                        // without one matches on name alone. For example, row "Tea"/"Green"
                        // matches entry "Tea"/"Green" but not "Tea"/"Black".
                        if(isMoreSpec && flag) {
                            //只有多规格才比较规格
                            if(!it1.specName.isNullOrEmpty()) {
                                flag = (it1.specName == it2.specName)
                            }
                        }
                        if(flag){
                            it1.realStockNum = it2.realStockNum
                            // 同步库存到首个SKU
                            if (it1.simpleGoodsSkuVOList == null) {
                                it1.simpleGoodsSkuVOList = ArrayList()
                                it1.simpleGoodsSkuVOList?.add(ProductSkuBean())
                            }
                            it1.simpleGoodsSkuVOList?.firstOrNull()?.apply {
                                this.realStockNum = it2.realStockNum
                                //浮点换算开启时合并返回的单位
                                if (FloatingConversionUtils.isEnabled && !it2.goodsUnitVOS.isNullOrEmpty()) {
                                    this.simpleGoodsUnitVOList =
                                        FloatingConversionUtils.mergeReturnedUnitRatios(it1, it2.goodsUnitVOS ?: emptyList())
                                }
                            }
                            // Runs after the stock and units are copied onto the sku, so the
                            // default stock is worked out from the new data.
                            it1.setDefStock()
                            // A row is added once, for the first returned entry it matches.
                            finalList.add(it1)
                        }
                    }
                }
                // The dialog's outcome is handled in afterStockDialog.
                mIView!!.showStockCheckDialog(finalList)
            }else{
                mIView!!.startPayCenter(finalOrderDetail)
            }
        }
    }

    /**
     * Applies the stock dialog's result. Rows whose uniqueId is in uniqueIds are removed, and rows
     * matching an edited item take its quantities and price. Any real quantity change empties the
     * generation remark. Remarks are then rebuilt, the list refreshed and the totals recomputed.
     */
    fun afterStockDialog(orderDetail: SimpleOrderBean?, uniqueIds: List<String>, productItems: List<ProductBean>){
        orderDetail?.apply {
            val iterator = orderDetailList?.iterator()
            iterator?.apply {
                while (hasNext()){
                    val pb = next()
                    //删除的商品移除
                    var flag = uniqueIds.any {
                        pb.uniqueId == it
                    }
                    if (flag){
                        remove()
                        continue
                    }
                    //名字、数量、单价异常商品提交进去
                    productItems.forEach {
                        if(pb.uniqueId == it.uniqueId){
                            //浮点换算开启时比较数量、单一单位数量和辅助单位数量，否则比较num
                            val isNumChanged = if (FloatingConversionUtils.isEnabled) {
                                // Each side's floating value is preferred, with the plain base or
                                // assist number as fallback, and the values are compared as
                                // doubles. So "2" against "2.0" is no change, while any difference
                                // in num, base or assist counts.
                                val curNum = MpsUtils.toDouble(pb.floatingBaseNum ?: pb.baseNum)
                                val newNum = MpsUtils.toDouble(it.floatingBaseNum ?: it.baseNum)
                                MpsUtils.toDouble(pb.num) != MpsUtils.toDouble(it.num) || curNum != newNum || MpsUtils.toDouble(pb.floatingAssistNum ?: pb.assistUnitNum) != MpsUtils.toDouble(it.floatingAssistNum ?: it.assistUnitNum)
                            } else {
                                MpsUtils.toDouble(pb.num) != MpsUtils.toDouble(it.num)
                            }
                            if (FloatingConversionUtils.isEnabled) {
                                if (isNumChanged)
                                    pb.generationRemark = ""
                                pb.floatingBaseNum = it.floatingBaseNum
                                pb.floatingAssistNum = it.floatingAssistNum
                                // The plain base and assist numbers are overwritten from the
                                // floating values, and syncEffectiveQuantityAndTotal then derives
                                // the quantity and total from them instead of calling
                                // getTransMoney.
                                pb.baseNum = it.floatingBaseNum
                                pb.assistUnitNum = it.floatingAssistNum
                                pb.baseUnitName = it.baseUnitName
                                pb.assistUnitName = it.assistUnitName
                                pb.floatingPriceUnitName = it.floatingPriceUnitName
                                pb.isFloat = it.isFloat
                                pb.costPriceLocal = it.costPriceLocal
                                FloatingConversionUtils.syncEffectiveQuantityAndTotal(pb, 2)
                            } else {
                                if (isNumChanged)
                                    pb.generationRemark = ""
                                // A quantity that reads as zero is stored as null. For example,
                                // "0" or "0.00" clears num, while transMoney is still computed
                                // from the item's own num.
                                pb.num = if (MpsUtils.toDouble(it.num) == 0.0) null else it.num
                                pb.costPriceLocal = it.costPriceLocal
                                pb.transMoney = getTransMoney(it.costPriceLocal, it.num)
                            }
                        }
                    }
                }
            }
        }
        OrderProductMergeUtil.updateOrderGenerationRemark(orderDetail)
        // Called with no argument, unlike afterUnitDialog, which passes the order.
        mIView?.refreshAllListData()
        //更新总价
        resetTotalPrice(orderDetail)
    }

    /**
     * One-line summary of the search counters and popup flag, built on each read for logging.
     */
    val productSearchDebugSnapshot: String
        get() = "sessionId=$productSearchSessionId, latestRequestId=$productSearchRequestId, pageNo=$productPageNo, popupEnabled=$productSearchPopupEnabled"

    /**
     * Lets the view check whether a product-search popup may still open after invalidation.
     */
    fun canShowProductSearchPopup(): Boolean = productSearchPopupEnabled

    /**
     * 计费规格搜索
     * @param order 采购订单
     * @param item 目标商品行
     * @param keyword 搜索关键字
     */
    fun searchBillingSpecs(
        order: SimpleOrderBean?,
        item: ProductBean?,
        keyword: String
    ) {
        // Rows without a goods id have no specs to search, so nothing is cleared or sent.
        if (item?.goodsId.isNullOrEmpty()) {
            return
        }
        // 新请求开始前清除旧的搜索订阅，避免过期请求回调
        productSearchDisposable.clear()
        val trimmedKeyword = keyword.trim()
        // Always asks for the first page of up to 200 specs for this goods, filtered by the
        // trimmed keyword as sku code.
        val param = SimpleGoodsList().apply {
            supplierId = order?.supplierId
            orderId = order?.id
            this.skuCode = trimmedKeyword
            this.goodsId = item?.goodsId
            this.pageNo = 1
            this.pageSize = 200
        }
        // 搜索当前商品的规格
        mIModel?.searchBillingSpecs(param)?.compose(RxSchedulers.compose())?.subscribe({ skuList ->
            // 仅当当前焦点仍在同一输入框、型号名称与本次请求一致时才刷新
            val viewHelper = mIView?.eventViewSearchOrSetPrice
            // A result is shown only while the search field is in type 13, still focused, holds
            // the same trimmed text, and refers to the same row object (checked with ===). For
            // example, if the user moved to another row, or typed "x1" into "x12", the result is
            // discarded.
            if (viewHelper?.type != 13) {
                return@subscribe
            }
            if (viewHelper.editText?.hasFocus() != true) {
                return@subscribe
            }
            if (viewHelper.editText?.text?.toString()?.trim() != trimmedKeyword || viewHelper.item !== item) {
                return@subscribe
            }

            // 将型号列表封装为 ProductBean 列表供后续使用
            val productList = (skuList ?: emptyList()).map { sku ->
                ProductBean().apply {
                    // Each sku becomes its own ProductBean with a one-element sku list. A sku
                    // without a goods id falls back to the row's goods id, and the same price,
                    // unit and stock setup as the product search is applied.
                    goodsId = sku.goodsId ?: item?.goodsId
                    skuId = sku.id
                    specName = sku.specName
                    simpleGoodsSkuVOList = arrayListOf(sku)
                    this.setPurchaseUnitPrice()
                    this.handleLastPrice()
                    this.setDefUnit()
                    this.setDefStock()
                    this.handleLastPricePermission(1, order?.supplierId)
                    this.handleCommoditySearch(order?.supplierId)
                    FloatingConversionUtils.configureFloatingConversionUnits(this, 2)
                }
            }
            // Spec results always replace the popup contents as a first page.
            mIView?.showSearchPop(13, productList, true)
        }, { error ->
            // 搜索失败提示错误信息
            mIView?.onFailed(error as? RestError)
        })?.let {
            productSearchDisposable.add(it)
        }
    }

    /**
     * Increments the session id and disables the popup, so a product search still in flight fails
     * its session check and cannot open a popup. Clearing the subscriptions also disposes it. The
     * log prints the old and new session ids.
     */
    fun invalidateProductSearchSession() {
        val sessionId = ++productSearchSessionId
        productSearchPopupEnabled = false
        productSearchDisposable.clear()
        TLogService.logi(TAG, "invalidateProductSearchSession", "invalidate sessionId: ${sessionId - 1} -> $productSearchSessionId, latestRequestId=$productSearchRequestId")
    }

    /**
     * 搜索商品
     * @param orderDetail 当前采购订单
     * @param combineKey 搜索关键字
     * @param isFirst 是否首次加载
     */
    @Suppress("UNCHECKED_CAST")
    fun searchProductByCode(
        orderDetail: SimpleOrderBean?,
        combineKey: String?,
        isFirst: Boolean
    ) {
        // 新请求开始前清除旧的代码搜索订阅，避免过期请求回调导致弹窗被再次拉起
        productSearchDisposable.clear()
        // Every new search re-enables the popup, undoing an earlier invalidation.
        productSearchPopupEnabled = true
        val requestId = ++productSearchRequestId
        val sessionId = productSearchSessionId
        val traceId = ++productSearchTraceId
        // The trimmed keyword is kept for comparing with the view, while the untrimmed combineKey
        // is sent as goodsName.
        val requestKeyword = combineKey?.trim().orEmpty()
        TLogService.logi(TAG, "searchProductByCode", "request start: traceId=$traceId, sessionId=$sessionId, requestId=$requestId, isFirst=$isFirst, pageNo=$productPageNo, keyword=$requestKeyword")
        var disposable: Disposable? = null
        // Runs after the start log, so that log line shows the page number from before a reset.
        if (isFirst) {
            productPageNo = 1
        }
        val param = SimpleGoodsList().apply {
            chooseGoodsWay = 1
            orderSupplierId = orderDetail?.supplierId
            orderId = orderDetail?.id
            pageNo = productPageNo
            pageSize = 200
            goodsName = combineKey
            chooseGoodsSortType = "1"
            chooseGoodsTabType = "1"
        }
        // The response passes three gates in order: the request must still be the latest in the
        // current session, the search field must be focused and hold the same trimmed keyword, and
        // the popup must still be enabled. Only then are the rows prepared and the popup shown.
        disposable = mIModel?.getProductByCode(param)?.compose(RxSchedulers.compose())?.subscribe({ gp ->
                // 丢弃过期请求的响应
                if (sessionId != productSearchSessionId || requestId != productSearchRequestId) {
                    // Example: requests 4 and 5 start in turn, and 4's response arrives after 5
                    // began; 4 no longer equals the latest id 5, so it is logged and ignored.
                    TLogService.logi(TAG, "searchProductByCode", "drop stale response: traceId=$traceId, localSessionId=$sessionId, currentSessionId=$productSearchSessionId, localRequestId=$requestId, latestRequestId=$productSearchRequestId, keyword=$requestKeyword")
                    return@subscribe
                }
                // 获取焦点并对比搜索词
                val hasFocus = mIView?.eventViewSearchOrSetPrice?.editText?.hasFocus() == true
                // The keyword is read from the current row's goodsName, not from the field's text.
                val currentKeyword = mIView?.eventViewSearchOrSetPrice?.item?.goodsName?.trim().orEmpty()
                // 输入框已失焦或关键词已变化，避免旧结果抢焦
                if (!hasFocus || requestKeyword != currentKeyword) {
                    TLogService.logi(TAG, "searchProductByCode", "drop response by focus/keyword mismatch: traceId=$traceId, hasFocus=$hasFocus, requestKeyword=$requestKeyword, currentKeyword=$currentKeyword")
                    return@subscribe
                }
                // Catches invalidation that happened after the request began, when the session
                // check alone would still match.
                if (!productSearchPopupEnabled) {
                    TLogService.logi(TAG, "searchProductByCode", "drop response by popup disabled: traceId=$traceId, isFirst=$isFirst, keyword=$requestKeyword")
                    return@subscribe
                }
                TLogService.logi(TAG, "searchProductByCode", "response: traceId=$traceId, isFirst=$isFirst, resultSize=${gp.list?.size ?: 0}, hasFocus=$hasFocus, requestKeyword=$requestKeyword, currentKeyword=$currentKeyword")

                gp.list?.forEach {
                    // goodsId takes the server id before id is cleared, and setPurchaseUnitPrice
                    // and handleLastPrice run while id is still set. The spec name falls back to
                    // the first sku's name.
                    it.goodsId = it.id
                    it.specName = it.specName ?: it.simpleGoodsSkuVOList?.firstOrNull()?.specName
                    if (Constants.systemConfigMap["simple_sale_selection_with_price"] == "1") {
                        it.originalUnitName = it.simpleGoodsSkuVOList?.firstOrNull()?.unitName
                    }
                    it.setPurchaseUnitPrice()
                    it.handleLastPrice()
                    it.id = null
                    it.setDefUnit()
                    it.setDefStock()
                    it.handleLastPricePermission(1, orderDetail?.supplierId)
                    it.handleCommoditySearch(orderDetail?.supplierId)
                    FloatingConversionUtils.configureFloatingConversionUnits(it, 2, true)
                }
                TLogService.logi(TAG, "searchProductByCode", "call showSearchPop: traceId=$traceId, type=3, isFirst=$isFirst")
                // 使用 showSearchPop 展示
                mIView!!.showSearchPop(3, gp.list as List<T>, isFirst)
                // The page advances only after a result is shown, so a dropped response fetches
                // the same page again.
                productPageNo++
            }, { error ->
                if (sessionId != productSearchSessionId || requestId != productSearchRequestId) {
                    // A stale request's error is logged and swallowed, so the user sees no failure
                    // from a search that was replaced.
                    TLogService.logi(TAG, "searchProductByCode", "drop stale error: traceId=$traceId, localSessionId=$sessionId, currentSessionId=$productSearchSessionId, localRequestId=$requestId, latestRequestId=$productSearchRequestId, keyword=$requestKeyword, error=${error.message}")
                    return@subscribe
                }
                TLogService.logi(TAG, "searchProductByCode", "request failed: traceId=$traceId, keyword=$requestKeyword, error=${error.message}")
                mIView?.onFailed(error as? RestError)
            })
        // The disposable is null when no model is present, and then nothing is tracked.
        if (disposable != null) {
            productSearchDisposable.add(disposable!!)
        }
    }

    /**
     * 后台召回商品
     * @param orderDetail 当前采购订单
     * @param item 商品信息
     * @param index 商品索引
     * @param callback 结果回调
     */
    fun backFillCommodityData(orderDetail: SimpleOrderBean?, item: ProductBean, index: Int, callback: ((Boolean) -> Unit)? = null) {
        // The name is captured before the request, so a response that arrives after the user
        // changed the row's name is not written into it. The callback gets true whenever the
        // request succeeds, even if nothing was applied, and false on error.
        val goodsName = item.goodsName ?: ""
        val params: HashMap<String?, Any?> = HashMap<String?, Any?>()
        params["supplierId"] = orderDetail?.supplierId ?: ""
        params["orderId"] = orderDetail?.id ?: ""
        params["goodsName"] = goodsName
        mIView!!.rxManager.subscribe(
            mIModel?.backFillCommodityData(params)?.compose(RxSchedulers.compose())?.subscribe({
                // The row is filled only when data exists and the row still shows the name that
                // was searched.
                if (it!!.data != null && item.goodsName == goodsName) {
                    val pb = it.data as ProductBean
                    pb.goodsId = pb.id
                    pb.id = null
                    pb.setPurchaseUnitPrice()
                    pb.handleLastPrice()
                    pb.setDefUnit()
                    pb.setDefStock()
                    pb.handleLastPricePermission(1, orderDetail?.supplierId)
                    pb.handleCommoditySearch(orderDetail?.supplierId)
                    FloatingConversionUtils.configureFloatingConversionUnits(pb, 2, true)
                    // Because the returned product's id was cleared above, the row's id is set to
                    // an empty string. The sku id and spec name come from the first sku, and
                    // first() throws on an empty sku list.
                    item.id = pb.id ?: ""
                    item.goodsId = pb.goodsId ?: ""
                    item.skuId = pb.simpleGoodsSkuVOList?.first()?.id ?: ""
                    item.specName = pb.simpleGoodsSkuVOList?.first()?.specName ?: ""
                    item.goodsName = pb.goodsName ?: ""
                    item.committedGoodsName = pb.goodsName ?: ""
                    item.unitName = pb.unitName ?: ""
                    item.supplierId = pb.supplierId
                    item.costPriceLocal = pb.costPriceLocal ?: ""
                    item.simpleGoodsSkuVOList = pb.simpleGoodsSkuVOList
                    item.recentlySalePrice = pb.recentlySalePrice ?: ""
                    item.isNotFillRecentlySalePriceLocal = pb.isNotFillRecentlySalePriceLocal
                    item.priceOnlyShowLocal = pb.priceOnlyShowLocal ?: ""
                    item.baseUnitName = pb.baseUnitName
                    item.assistUnitName = pb.assistUnitName
                    item.floatingPriceUnitName = pb.floatingPriceUnitName
                    item.floatingSelectionUnitName = pb.floatingSelectionUnitName
                    item.isFloat = pb.isFloat
                    FloatingConversionUtils.configureFloatingConversionUnits(item, 2)
                    // Only this row is refreshed, with the "compute_price" payload, and the search
                    // popup is then closed.
                    mIView!!.mProductListAdapter.notifyItemChanged(
                        index,
                        "compute_price"
                    )
                    mIView!!.hideSearchPop()
                }
                // Reported as success even when the name check skipped the update.
                callback?.invoke(true)
            }, { throwable: Throwable? ->
                if (throwable != null) {
                    mIView?.onFailed(RestError(throwable.message))
                } else {
                    mIView?.onFailed(null)
                }
                callback?.invoke(false)
            })
        )
    }

    /**
     * The three flags pass through unchanged to setExpandInfo along with the fetched default-unit
     * history.
     */
    fun getExpandInfo(floatingMode: Boolean = false, selectingBaseUnit: Boolean = false, baseUnitName: String? = null) {
        mIModel?.getHistoryDefUnitData()?.compose(RxSchedulers.compose())?.subscribeOf({
                //请求失败
                mIView?.onFailed(it)
        }) {
            mIView?.setExpandInfo(it, floatingMode, selectingBaseUnit, baseUnitName)
        }
    }

    /** 同步订单中同一商品的价格 */
    fun changeTargetProductPrice(orderDetail: SimpleOrderBean?, item: ProductBean?) {
        // Copies the item's price to every row with the same goods id, the item included, and
        // recomputes each amount. For example, rows A(2 × 5) and A(3 × 5) with a new price of 6
        // become 12 and 18. Rows without a goods id are never touched.
        if (item?.goodsId.isNullOrEmpty())
            return
        orderDetail?.apply {
            orderDetailList?.apply {
                forEach{ bean->
                    if(!bean.goodsId.isNullOrEmpty() && bean.goodsId == item?.goodsId){
                        bean.costPriceLocal = item?.costPriceLocal
                        bean.transMoney = getTransMoney(bean.costPriceLocal, bean.num)
                    }
                }
            }
        }
    }

    /** 更新总额 */
    fun resetTotalPrice(orderDetail: SimpleOrderBean?) {
        //更新实收款数据
        resetFinalTotalPrice(orderDetail)
    }

    /** 刷新实收款数据 */
    private fun resetFinalTotalPrice(bean: SimpleOrderBean?) {
        // Walks all rows once, summing positive quantities as purchase, negative ones as return,
        // and every row's transMoney as the total. It then writes these to the order and the view.
        // For example, nums "3", "-2" and "1.5" give purchase 4.5 and return 2, and the return
        // value is stored with a "-" prefix.
        var showEmpty = true
        //采购退货数量
        var refundCount: String? = "0"
        //采购数量
        var purchaseCount: String? = "0"
        //金额总额
        var totalPrice = 0.0
        val integerArrayList = bean?.orderDetailList
        if (bean == null||integerArrayList==null) {
            showEmpty = true
        } else {
            integerArrayList?.forEach {
                if (!it.goodsName.isNullOrEmpty())
                    showEmpty = false
                if (!it.goodsId.isNullOrEmpty())
                    showEmpty = false
                //判断是不是正数 是采购数量 是负数 采购退货数量
                //浮点换算开启时采购数量用assistUnitNum（有辅助单位取辅助，无辅助单位取单一），否则用num
                val purchaseNum = if (FloatingConversionUtils.isEnabled) {
                    if (FloatingConversionUtils.hasSelectedAssistUnit(it)) {
                        it.assistUnitNum ?: it.floatingAssistNum
                    } else {
                        it.baseNum ?: it.floatingBaseNum
                    }
                } else {
                    it.num
                }
                // Zero or unparsable quantities add to neither count, but their transMoney still
                // goes into the total.
                val tNum = MpsUtils.toDouble(purchaseNum)
                if(tNum > 0){
                    //采购数量
                    purchaseCount = numAddStr(purchaseCount, purchaseNum)
                }else if(tNum < 0){
                    //采购退货数量
                    refundCount = numAddStr(refundCount, MpsUtils.abs(purchaseNum))
                }
                // The total sums transMoney of every row, whatever the sign of its quantity, so
                // return rows lower it only if their amount is negative.
                totalPrice = SimpleArith.add(totalPrice, MpsUtils.toDouble(it.transMoney))
            }
        }

        //是否需要更新数据
        val flag = MpsUtils.toDouble(bean?.receivableAmount) != totalPrice

        // flag compares the old receivable amount with the new total before this overwrite,
        // telling the view whether the amount changed.
        bean?.receivableAmount = MpsUtils.changeValue(totalPrice)

        //当前采购数量
        bean?.currentPurchaseNum = MpsUtils.changeValue(purchaseCount)

        //当前采购退货数量
        bean?.currentRefundNum = "-" + MpsUtils.changeValue(refundCount)

        // showEmpty stays true only when no row has a name or goods id, which marks the order as empty
        // for the UI.
        mIView!!.resetTotalPriceUi(bean?.currentPurchaseNum, bean?.currentRefundNum,showEmpty,flag)
    }

    /**
     * 是否需要补充商品数据
     * @param datas 商品数据
     */
    fun needAppendData(datas: MutableList<ProductBean>?): Boolean {
        // A blank row has no goods name, a null num and no price.
        val nullDataCount = datas?.filter {
            it.goodsName.isNullOrEmpty() && it.num == null && it.costPriceLocal.isNullOrEmpty()
        }
        // Elvis binds tighter than <, so this reads as (count ?: 12) < 3. For example, 2 blank
        // rows give true and 3 give false, while a null list uses 12 and gives false.
        return nullDataCount?.size ?: 12 < 3
    }


    /**
     * 添加商品
     * @param orderDetail 采购订单
     * @param products 商品列表
     * @param merge 合并标志
     */
    fun addProducts(
        orderDetail: SimpleOrderBean?,
        products: java.util.ArrayList<ProductBean>,
        merge: Boolean = true
    ): Int {
        // Creates the row list only when the order exists; with a null order the rest does nothing
        // useful, and the result depends only on the products left.
        if(orderDetail?.orderDetailList == null){
            orderDetail?.orderDetailList = ArrayList()
        }

        //与已有商品合并
        if (merge) {
            // Each incoming product is merged into the last row matching it and then removed from
            // products. This changes the caller's list, so only unmatched products are inserted
            // below.
            val iterator = products.iterator()
            while (iterator.hasNext()) {
                val nextPb = iterator.next()
                var pb = orderDetail?.orderDetailList?.findLast { orderItem ->
                    OrderProductMergeUtil.matchesOrderProductForMerge(orderItem, nextPb, 2)
                }
                if (pb != null) {
                    OrderProductMergeUtil.mergeProductGenerationRemark(pb, nextPb)
                    if (FloatingConversionUtils.isEnabled) {
                        FloatingConversionUtils.mergeQuantities(pb, nextPb, 2)
                    } else {
                        // Without floating conversion, the quantities are added as strings; for
                        // example, "2" plus "3" gives "5", and the amount is recomputed from the
                        // row's own price.
                        pb!!.num = numAddStr(pb.num, nextPb.num)
                    }
                    pb!!.transMoney = getTransMoney(pb.costPriceLocal, pb.num)
                    if(!nextPb.remark.isNullOrEmpty())
                        pb.remark = nextPb.remark
                    if(!nextPb.supplierId.isNullOrEmpty())
                        pb.supplierId = nextPb.supplierId
                    //移除
                    iterator.remove()
                }
            }
        }

        //插入到最后一条非空行之后
        var positon = 0
        // Scans backward for the last row with any name, unit, quantity or price. After
        // previous(), nextIndex() is that row's index. For example, rows [A, B, blank, blank] give
        // 1, so new products go in at 2, ahead of the trailing blanks.
        orderDetail?.orderDetailList?.let {
            var i = -1
            val listIterator = it.listIterator(it.size)
            while (listIterator.hasPrevious()) {
                val index = listIterator.previous()
                val goodsName = index.goodsName
                val unitName = index.unitName
                val count = index.num
                val costPrice = index.costPriceLocal
                if(!goodsName.isNullOrEmpty() || !unitName.isNullOrEmpty() || !count.isNullOrEmpty() || !costPrice.isNullOrEmpty()){
                    i = listIterator.nextIndex()
                    break
                }
            }
            positon = i
        }
        // With every row blank the scan yields -1, and products go in at the top.
        positon = if(positon == -1) 0 else (positon+1)
        // Returns the insert position, or -1 when every product was merged and nothing is
        // inserted.
        val result = if(products.isNotEmpty()){
            positon
        }else{
            -1
        }
        orderDetail?.orderDetailList?.addAll(positon, products)
        OrderProductMergeUtil.updateOrderGenerationRemark(orderDetail)
        if(!orderDetail?.orderDetailList.isNullOrEmpty())
            // computeOrder runs only on a non-empty list; the refresh and the total update always
            // follow.
            mIView!!.mProductListAdapter.computeOrder(orderDetail?.orderDetailList)
        mIView?.refreshProduct()
        resetTotalPrice(orderDetail)
        return result
    }

    /** 刷新挂单 */
    fun refreshGdOrder(id: String) {
        // Loads a copy of the Gd order. The status and creation time are cleared and the Gd id is
        // linked as hangupOrderId. If the copy reports deleted or expired goods, refreshGdOrderMsg
        // gets a notice; otherwise the copy goes to onEventSimpleOrderClone with type 2 and the
        // current time.
        mIView!!.showLoadingDialog()
        mIModel!!.orderDetailCopy(id).compose(RxSchedulers.compose()).subscribeOf({
                //请求失败
                mIView?.onFailed(it)
        }) {
            mIView!!.hideLoadingDialog()
            val sb = StringBuffer()
            it.purchaseStatus = ""
            it.gmtCreate = ""
            //用关联的挂单id
            it.hangupOrderId = id
            // The deleted-goods notice takes priority; the expired-goods notice is used only when
            // no deleted data is reported.
            if (!it.deleteData.isNullOrEmpty()) {
                sb.append("订单中存在已删除商品，复制时将自动过滤这类商品")
            }

            if (sb.isEmpty()) {
                if (!it.expireData.isNullOrEmpty()) {
                    sb.append("订单中存在已下架商品，复制时将自动过滤这类商品")
                }
            }

            if (sb.isNotEmpty()) {
                mIView?.refreshGdOrderMsg(sb, it)
            } else {
                val refreshTime = System.currentTimeMillis()
                mIView?.onEventSimpleOrderClone(
                    EventSimpleOrderClone(
                        it,
                        2,
                        refreshTime
                    )
                )
            }
        }
    }



    /**
     * 无权限成本价保存
     *
     * @param orderDetail
     */
    @Suppress("UNCHECKED_CAST")
    fun orderSaveForHasNotCostPricePower(
        orderDetail: SimpleOrderBean?,
        scopeProvider: AndroidLifecycleScopeProvider
    ) {
        // The unique key is created once and kept on the order. So a retry from the error dialog
        // below, which calls this method again with the same order, sends the same key.
        if (orderDetail != null && orderDetail.uniqueKey.isNullOrEmpty()) {
            orderDetail.uniqueKey = UUID.randomUUID().toString()
        }

        // Blank charge amounts are normalised as in the Gd save, and the order and other-charge
        // remarks are then cleared before the request is built.
        orderDetail?.orderChargeDetailList?.forEach {
            if (!MpsUtils.isPriceNotEmpty(it.amount)) {
                it.amount = ""
            }
        }
        // 清空订单备注和其他费用备注
        orderDetail?.remark = ""
        orderDetail?.otherAmountRemark = ""
        val products = orderDetail?.orderDetailList.productBeanToOrderProductForSubmit(
            orderDetail?.generationRemark, true, mIView!!.comeFromEdit
        )
        // Only charges with an amount are sent, and the filtered list is cast to ArrayList.
        val charges = orderDetail?.orderChargeDetailList?.filter { !it.amount.isNullOrEmpty() } as ArrayList<OrderChargeItem>?
        val br = SimpleOrderRequestBean(
            address = orderDetail?.address,
            remark = orderDetail?.remark,
            id = orderDetail?.id,
            orderDetailList = products,
            storeId = orderDetail?.storeId,
            orderChargeDetailList = charges,
            supplierId = orderDetail?.supplierId,
            supplier = orderDetail?.supplier,
            otherAmount = orderDetail?.otherAmount,
            receivableAmount = orderDetail?.receivableAmount,
            smallChangeAmount = orderDetail?.smallChangeAmount,
            otherAmountRemark = orderDetail?.otherAmountRemark,
            purchaseStatus = orderDetail?.purchaseStatus,
            gmtCreate = orderDetail?.gmtCreate,
            employeeId = orderDetail?.employeeId,
            employeeName = orderDetail?.employeeName,
            hangupOrderId = orderDetail?.hangupOrderId,
            uniqueKey = orderDetail?.uniqueKey,
            scanRecordId = scanRecordId,
        )
        // An order without an id goes to the add endpoint, and one with an id to the modify
        // endpoint.
        val subUrl = if (orderDetail?.id.isNullOrEmpty()) "/simple/simplePurchaseInfo/add" else "/simple/simplePurchaseInfo/modify"
        mIView!!.showLoadingDialog()
        // The call is tracked by the view's rxManager and is also disposed by AutoDispose when
        // scopeProvider's lifecycle ends.
        mIView!!.rxManager.subscribe(
            MyRetrofit.create!!.orderSaveForPurchase(subUrl, br, br.uniqueKey!!).compose(RxSchedulers.compose()).`as`(
                AutoDispose.autoDisposable(scopeProvider)
            ).subscribe(
                {
                    KVUtils.get().putString(MUserManager.getOnlyKey()+  Constants.PURCHASE_USER_ID_KEY, orderDetail?.employeeId)
                    KVUtils.get().putString(MUserManager.getOnlyKey()+  Constants.PURCHASE_USER_NAME_KEY, orderDetail?.employeeName)

                    mIView!!.hideLoadingDialog()
                    EventBus.getDefault().post(OrderChoseEvent(1, "", 2))
                    if(orderDetail?.id.isNullOrEmpty()){
                        ToastUtils.showToast("开单成功")
                    }else{
                        EventBus.getDefault().post(EditSimpleOrderFinishEvent())
                        ToastUtils.showToast("编辑成功") }

                    // After the success events, gmtCreate is stamped with the current local time
                    // as yyyy-MM-dd HH:mm.
                    EventBus.getDefault().post(RefreshGDCount(Constants.SALE_ORDER_COMING, 2))
                    // 更新单据时间
                    orderDetail?.gmtCreate = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
                    it.data?.apply {
                        if(isNotEmpty()){
                            if (orderDetail != null) {
                                // The first returned entry's id becomes the order id. More than
                                // one entry opens the order list, and exactly one opens that
                                // order's detail.
                                orderDetail.id = it.data!![0].id
                            }
                            if(it.data!!.size > 1){
                                mIView!!.startActivity(Intent(mIView!!.mContext, SimplePurchaseOrderListActivity::class.java))
                            }else{
                                JumpUtil.jumpToSimpleOrderDetailActivity(orderDetail?.id, 1, 2)
                            }
                        }
                    }
                },
                { t: Throwable? ->
                    val errorArray = arrayListOf<String>()
                    // Errors carrying one of these three codes get a dialog instead of a toast;
                    // any other error, including one that is not a DealException, only shows its
                    // message.
                    errorArray.add("790090")
                    errorArray.add("790092")
                    errorArray.add("790093")
                    if(t !is DealException || !errorArray.contains(t.code)){
                        ToastUtils.showToast(t?.message)
                    }
                    mIView!!.hideLoadingDialog()
                    if(t is DealException && t.code in errorArray) {
                        PSMsgDialog(mIView!!.mContext).showCloseView().apply {
                            setRight(EnumConstants.GdErrorRightMsg)
                            setLeft (ValueUtils.getGdOrderErrorLeftText(t.code))
                            setMsg(t.message)
                            setBtnOkListener_2(object : BtnMsgOkListener {
                                override fun onBtnOkClick() {
                                    // Confirming either opens the order list, for the code
                                    // ValueUtils.getGdOrderErrorCode() returns, or repeats this
                                    // save with the same order and scope.
                                    if (t.code == ValueUtils.getGdOrderErrorCode()) {
                                        mIView!!.startActivity(Intent(mIView!!.mContext, SimplePurchaseOrderListActivity::class.java))
                                    }else{
                                        orderSaveForHasNotCostPricePower(orderDetail, scopeProvider)
                                    }
                                }

                            })
                            // The dialog can only be left through its own buttons.
                            setCancelable(false)
                            show()
                        }
                    }
                })
        )
    }


}
