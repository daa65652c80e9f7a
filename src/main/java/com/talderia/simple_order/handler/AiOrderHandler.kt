/*
 * Turns AI recognition of typed text or of a stored image scan into order lines for the hosting
 * AiOrderActivity. Both entry points build a request map keyed by customer or supplier according
 * to personType, show the loading dialog, and subscribe through the activity's rxManager with
 * disposal tied to ON_DESTROY. A successful response is matched against system goods by name,
 * optionally resolved to one spec and repriced, then merged according to the combine-same-SKU
 * setting and posted as an AddProductsEvent before the activity finishes. Failures hide the loader
 * and show a toast, and timeout detection walks the exception's cause chain.
 */
package com.talderia.simple_order.handler

import androidx.lifecycle.Lifecycle
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.AddProductsEvent
import com.talderia.core.data.OrderChoseEvent
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ScanProductListBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.order.OrderProductMergeUtil
import com.talderia.simple_order.order.ai.AiOrderActivity
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.EventBus
import java.net.SocketTimeoutException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * AI订货处理器类
 * 负责处理文本图片识别、图片扫描等AI订货相关功能
 */
class AiOrderHandler private constructor(
    private var activity: AiOrderActivity,
    private var personType: Int, // 1-开单(客户)，其他-采购单(供应商)
    private var personId: String?
) {

    /**
     * Bound to ON_DESTROY, so both requests are disposed when the activity is destroyed and their
     * success or failure handlers no longer run.
     */
    private val scopeProvider: AndroidLifecycleScopeProvider =
        AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)

    /**
     * 缓存清理回调接口
     */
    interface CacheClearCallback {
        // Called only from finishAddProducts, after AddProductsEvent is posted and before the
        // activity finishes; it is not called on failure or when no goods are extracted.
        fun onSuccess()
    }

    companion object {
        /**
         * 创建AiOrderHandler实例
         * @param activity 关联的Activity
         * @param personType 人员类型 (1-开单, 其他-采购单)
         * @param personId 客户或供应商ID
         * @return AiOrderHandler实例
         */
        fun create(
            activity: AiOrderActivity,
            personType: Int,
            personId: String?
        ): AiOrderHandler {
            // The constructor is private, so this is the only way to get a handler, and each call
            // gets its own scope provider.
            return AiOrderHandler(activity, personType, personId)
        }

        /**
         * Used when the configured AI timeout is zero or negative.
         */
        private const val DEFAULT_TEXT_SCAN_TIMEOUT_SECONDS = 60
    }

    /**
     * 处理文本识别任务
     * @param text 输入的文本
     * @param callback 缓存清理回调
     * @param needClear 是否需要清除
     * @param isText 是否为文本扫描
     * @param isDeepThinkEnabled 是否开启深度思考
     */
    fun handleTextRecognition(
        text: String,
        callback: CacheClearCallback? = null,
        needClear: Boolean,
        isText: Boolean? = false,
        isDeepThinkEnabled: Boolean = false
    ) {

        // Only an empty string stops here; whitespace-only text is still sent.
        if (text.isNullOrEmpty()) {
            return
        }

        val params = HashMap<String, Any?>().apply {
            put("text", text)
            put("type", personType)
            if (personType == 1) {
                put("customerId", personId)
            } else {
                put("supplierId", personId)
            }
            // isText is nullable: null and false both send scanStyle 2 and true sends 3, while
            // image scans send 1.
            if (isText == true){
                put("scanStyle", 3)
            }else{
                put("scanStyle", 2)
            }
            // The flag is sent as 1 or 0 and is also passed to the failure handler to choose the
            // timeout message.
            put("isDeepThinking", if (isDeepThinkEnabled) 1 else 0)
        }

        // Example: a configured value of 0 falls back to 60 seconds, while 90 gives a 90-second Rx
        // timeout whose error reaches handleFailedResult and is recognised there by its class
        // name.
        val textScanTimeoutSeconds = MUserManager.getAppAiTimeout()
            .takeIf { it > 0 }
            ?: DEFAULT_TEXT_SCAN_TIMEOUT_SECONDS

        // Both the success and failure handlers hide this dialog, so every completed request
        // closes it.
        activity.showLoadingDialog()


        activity.rxManager.subscribe(
            MyRetrofit.create.textScanGoods(params)
                .timeout(textScanTimeoutSeconds.toLong(), TimeUnit.SECONDS)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ result ->
                    handleSuccessfulResult(
                        result,
                        clearCacheCallback = callback,
                        needClear = needClear
                    )
                }, { throwable ->
                    handleFailedResult(
                        throwable,
                        callback,
                        isDeepThinkEnabled
                    )
                })
        )
    }

    /**
     * 处理图片扫描数据
     * @param id 扫描记录ID
     * @param needClear 是否需要清除
     */
    fun handleImageScanData(id: String, needClear: Boolean) {

        if (id.isNullOrEmpty()) {
            return
        }

        val params = HashMap<String, Any?>().apply {
            put("id", id)
            if (personType == 1) {
                put("customerId", personId)
            } else {
                put("supplierId", personId)
            }

            put("scanStyle", 1)
        }

        activity.showLoadingDialog()

        // Unlike text recognition, no timeout operator is applied here, and failures get no
        // deep-thinking hint because deepThinkEnabled defaults to false.
        activity.rxManager.subscribe(
            MyRetrofit.create.getImageScanGoodsDetailData(params)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ result ->
                    handleSuccessfulResult(result, scanId = id, needClear = needClear)
                }, { throwable ->
                    handleFailedResult(throwable)
                })
        )
    }

    /**
     * 处理成功的结果
     * @param result 识别结果
     * @param scanId 可选的扫描记录ID
     * @param clearCacheCallback 缓存清理回调
     * @param needClear 是否需要清除
     */
    private fun handleSuccessfulResult(
        result: ScanProductListBean,
        scanId: String? = null,
        clearCacheCallback: CacheClearCallback? = null,
        needClear: Boolean
    ) {

        activity.hideLoadingDialog()

        // The safe-call chain yields null when result or its list is missing, so `!= false` treats
        // a null list and an empty list alike.
        if (result?.douBaoScanSkuDTOList?.isNullOrEmpty() != false) {
            ToastUtils.showToast("未能提取到相关商品信息")
            return
        }

        // 处理商品列表
        val finalProductList =
            processProductList(result.douBaoScanSkuDTOList, result.simpleGoodsInfoVOList)

        if (finalProductList.isNullOrEmpty()) {
            ToastUtils.showToast("未能提取到相关商品信息")
            return
        }

        // Runs on every product, including unmatched scan entries, after processProductList has
        // already prepared quantities for the matched ones.
        if (FloatingConversionUtils.isEnabled()) {
            finalProductList.forEach { product ->
                FloatingConversionUtils.prepareSelectedQuantity(product, personType)
            }
        }

        // 处理商品添加和缓存清理
        handleAddProducts(finalProductList, scanId, clearCacheCallback, needClear)
    }

    /**
     * 处理商品添加逻辑
     * @param productList 商品列表
     * @param scanId 扫描记录ID
     * @param clearCacheCallback 缓存清理回调
     * @param depthEnabled 是否需要清除
     */
    private fun handleAddProducts(
        productList: ArrayList<ProductBean>,
        scanId: String?,
        clearCacheCallback: CacheClearCallback?,
        depthEnabled: Boolean
    ) {
        // Example: flag 0 keeps the list, 2 merges it without asking, 1 asks only when
        // shouldShowMergeDialog agrees, and any other value keeps the list.
        val combineSameSkuFlag = MpsUtils.toInt(Constants.systemConfigMap["simple_bill_combine_same_sku"])
        val pendingProducts = when {
            combineSameSkuFlag == 0 -> productList
            // If the flag is 1 but no dialog is needed, the later branches are checked: the flag
            // is not 2, so else keeps the list unmerged and merge is reported as false.
            combineSameSkuFlag == 1 && OrderProductMergeUtil.shouldShowMergeDialog(
                productList,
                personType,
                !depthEnabled
            ) -> {
                PSMsgDialog(activity)
                    .setTitle_2("商品合并提醒")
                    .setMsg("存在相同商品是否需要合并数量？")
                    .setLeft("不合并")
                    .setRight("合并")
                    .setBtnOkListener_2(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            finishAddProducts(
                                OrderProductMergeUtil.mergedProductsFromList(productList, personType),
                                scanId,
                                clearCacheCallback,
                                depthEnabled,
                                true
                            )
                        }

                        override fun onBtnCancelClick() {
                            finishAddProducts(productList, scanId, clearCacheCallback, depthEnabled, false)
                        }
                    })
                    .show()
                // Leaves without adding; the dialog buttons call finishAddProducts later with the
                // merged or the original list.
                return
            }
            combineSameSkuFlag == 2 -> OrderProductMergeUtil.mergedProductsFromList(productList, personType)
            else -> productList
        }

        // The merge flag is true here only for setting 2; the dialog path passes its own true or
        // false.
        finishAddProducts(
            pendingProducts,
            scanId,
            clearCacheCallback,
            depthEnabled,
            combineSameSkuFlag == 2
        )
    }

    private fun finishAddProducts(
        productList: ArrayList<ProductBean>,
        scanId: String?,
        clearCacheCallback: CacheClearCallback?,
        depthEnabled: Boolean,
        mergeOrderedProduct: Boolean
    ) {
        // 需要清除时发送清除事件
        if (depthEnabled) {
            // Posted before AddProductsEvent, and only when the entry point was called with
            // needClear set.
            EventBus.getDefault()
                .post(OrderChoseEvent(Constants.SALE_ORDER_COMING, personType = personType, fromAi = true))
        }

        // 单据处理
        EventBus.getDefault().post(AddProductsEvent(productList, true, personType, scanId, mergeOrderedProduct))

        // 执行缓存清理回调
        clearCacheCallback?.onSuccess()

        // Finishing comes last, after both events are posted and the callback has run.
        activity.finish()
    }

    /**
     * 处理失败的结果
     * @param throwable 错误信息
     * @param clearCacheCallback 缓存清理回调
     * @param deepThinkEnabled 是否开启深度思考
     */
    private fun handleFailedResult(
        throwable: Throwable,
        clearCacheCallback: CacheClearCallback? = null,
        deepThinkEnabled: Boolean = false
    ) {
        activity.hideLoadingDialog()
        // A timeout with deep thinking enabled suggests turning it off; a timeout without it
        // suggests entering the content in smaller batches.
        if (isTimeoutException(throwable)) {
            if (deepThinkEnabled) {
                ToastUtils.showToast("识别超时，请关闭深度思考重试")
            } else {
                ToastUtils.showToast("内容过多请求超时，请分批次录入")
            }
        } else {
            ToastUtils.showToast(throwable.message)
        }
    }

    /**
     * Checks each throwable in the cause chain in turn. Example: a wrapper whose cause is a
     * SocketTimeoutException fails all four tests on the first pass and returns true on the
     * second.
     */
    private fun isTimeoutException(throwable: Throwable?): Boolean {
        var current = throwable
        while (current != null) {
            if (current is SocketTimeoutException) return true
            if (containsTimeoutKeyword(current.message)) return true
            if (containsTimeoutKeyword(current.toString())) return true
            // Catches timeout types that carry no keyword in the message, such as
            // java.util.concurrent.TimeoutException from the Rx timeout operator.
            if (current.javaClass.name.lowercase().contains("timeout")) return true
            current = current.cause
        }
        return false
    }

    private fun containsTimeoutKeyword(value: String?): Boolean {
        // Lower-casing and trimming let "Read Timed Out" match "timed out"; a null or blank text
        // returns false.
        val text = value?.lowercase()?.trim().orEmpty()
        if (text.isEmpty()) return false
        return text.contains("timeout") ||
            text.contains("timed out") ||
            text.contains("time out") ||
            text.contains("超时") ||
            text.contains("连接超时") ||
            text.contains("请求超时") ||
            text.contains("网络连接超时")
    }

    /**
     * 处理商品列表，将AI识别的商品与系统匹配
     * @param douBaoScanList AI识别的商品列表
     * @param simpleGoodsList 系统中的商品信息列表
     * @return 处理后的商品列表
     */
    private fun processProductList(
        douBaoScanList: ArrayList<ProductBean>?,
        simpleGoodsList: ArrayList<ProductBean>?
    ): ArrayList<ProductBean> {

        val finalProductList = ArrayList<ProductBean>()
        // An empty scan list gives an empty result, which the caller reports as no goods
        // extracted.
        if (douBaoScanList.isNullOrEmpty()) return finalProductList

        // With no system goods to match, every scanned entry is kept as it is and only gets a
        // transaction amount.
        if (simpleGoodsList.isNullOrEmpty()) {
            finalProductList.addAll(douBaoScanList)
            calculateTransMoneyForList(finalProductList)
            return finalProductList
        }

        for (scanBean in douBaoScanList) {
            val scanGoodsName = scanBean.goodsName?.trim().orEmpty()
            val scanSpecName = scanBean.specName?.trim().orEmpty()
            // Read on every iteration, although the setting does not depend on the scanned item.
            val useSpecMatch = MpsUtils.hasConfigCheck("multi_spec_flag")

            // Takes the first system item whose trimmed name equals the scanned name exactly;
            // empty names never match anything.
            val existItem = simpleGoodsList.firstOrNull {
                val sysGoodsName = it.goodsName?.trim().orEmpty()
                scanGoodsName.isNotEmpty() && sysGoodsName.isNotEmpty() && scanGoodsName == sysGoodsName
            }

            if (existItem != null) {
                // Each matching scan row gets its own copy, so two rows naming the same goods
                // become separate lines with their own quantity and price.
                val mergedItem = existItem.copy()

                if (useSpecMatch) {
                    val candidateSkuList = existItem.simpleGoodsSkuVOList
                    // Example: with spec "500g", the first SKU whose spec name equals it is used;
                    // with no spec and a single SKU, that SKU is used; with no spec and several
                    // SKUs, none is chosen.
                    val matchedSku = when {
                        scanSpecName.isNotEmpty() -> {
                            // The scanned spec is trimmed but the SKU's spec name is compared as
                            // it is.
                            candidateSkuList?.firstOrNull { it.specName == scanSpecName }
                        }

                        candidateSkuList?.size == 1 -> {
                            candidateSkuList.firstOrNull()
                        }

                        else -> null
                    }
                    // The unit list is rebuilt from per-unit copies; when no SKU matched, a new
                    // SKU is made from the first candidate and the scanned spec name, which may be
                    // empty.
                    val resolvedSku = matchedSku?.let { sku ->
                        sku.copy(
                            simpleGoodsUnitVOList = sku.simpleGoodsUnitVOList?.map { it.copy() }
                                ?.let { ArrayList(it) }
                        )
                    } ?: createAiSpecSku(candidateSkuList?.firstOrNull(), scanSpecName)

                    // The item is narrowed to exactly one SKU; for a newly created SKU the id is
                    // empty, so skuId becomes "".
                    mergedItem.simpleGoodsSkuVOList = arrayListOf(resolvedSku)
                    mergedItem.skuId = resolvedSku.id ?: ""
                    mergedItem.specName = resolvedSku.specName
                }
                // The system record's id becomes goodsId and id is cleared, so the line no longer
                // carries the goods' own id.
                mergedItem.goodsId = mergedItem.id
                mergedItem.id = null

                // Only personType 2 gets the purchase unit price here.
                if (personType == 2) {
                    mergedItem.setPurchaseUnitPrice()
                }

                mergedItem.handleLastPrice()
                mergedItem.setDefUnit()
                mergedItem.setDefStock()

                // A non-blank scanned quantity overrides the default the helpers above may have
                // set.
                if (!scanBean.num.isNullOrBlank()) {
                    mergedItem.num = scanBean.num
                }

                // Three cases: floating conversion prepares the quantity from the scanned unit;
                // otherwise a scanned unit name is applied directly; otherwise the item keeps its
                // default unit.
                if (FloatingConversionUtils.isEnabled()) {
                    FloatingConversionUtils.prepareAiRecognizedQuantity(
                        mergedItem,
                        scanBean.unitName,
                        mergedItem.num,
                        personType
                    )
                    mergedItem.handleLastPricePermission(
                        3,
                        personId,
                        mergedItem.floatingPriceUnitName
                    )
                } else if (!scanBean.unitName.isNullOrBlank()) {
                    // A scanned unit is applied with ratio "1", sale 0 and isAdd set.
                    mergedItem.unitName = scanBean.unitName
                    mergedItem.isAdd = true
                    mergedItem.ratio = "1"
                    mergedItem.sale = 0
                    mergedItem.handleLastPricePermission(3, personId, scanBean.unitName)
                } else {
                    mergedItem.handleLastPricePermission(3, personId, scanBean.unitName)
                }

                // A scanned price replaces both unitPrice and costPriceLocal after the price
                // helpers have run, so the scanned price wins.
                if (!scanBean.unitPrice.isNullOrBlank()) {
                    mergedItem.unitPrice = scanBean.unitPrice
                    mergedItem.costPriceLocal = scanBean.unitPrice
                }

                finalProductList.add(mergedItem)
            } else {
                // An unmatched scan row is kept without goodsId, SKU or pricing changes; it only
                // gets a transaction amount.
                finalProductList.add(scanBean)
            }
        }

        // Computed after all overrides, so the amount uses the final quantity and price.
        calculateTransMoneyForList(finalProductList)
        return finalProductList
    }

    /**
     * Builds a new spec for the AI-read name. It copies each unit of the source SKU but clears its
     * ids, barcode, stock fields, cost price and remark; with no source SKU, goodsId and the unit
     * list are null.
     */
    private fun createAiSpecSku(sourceGoods: ProductSkuBean?, specName: String): ProductSkuBean {
        // 新建规格，单位沿用原规格并清空其标识字段
        return ProductSkuBean(
            id = "",
            goodsId = sourceGoods?.goodsId,
            specName = specName,
            skuCode = "",
            simpleGoodsUnitVOList = sourceGoods?.simpleGoodsUnitVOList?.map {
                it.copy(
                    id = "",
                    skuId = "",
                    barcode = "",
                    stock = "",
                    stockNum = "",
                    warningStock = "",
                    costPrice = "",
                    skuUnitId = "",
                    remark = ""
                )
            }?.let { ArrayList(it) }
        )
    }

    /**
     * 为商品列表计算交易金额
     * @param productList 商品列表
     */
    private fun calculateTransMoneyForList(productList: ArrayList<ProductBean>) {
        // Example: num "3" and unitPrice "2.5" give the amount from getTransMoneyByPrice, while an
        // item with a blank num or price keeps its existing transMoney.
        for (product in productList) {
            if (!product.num.isNullOrBlank() && !product.unitPrice.isNullOrBlank()) {
                product.transMoney =
                    MpsUtils.getTransMoneyByPrice(product.unitPrice, product.num)
            }
        }
    }

    fun release() {

    }
}
