/*
 * Fetches print templates for a store and bill type, then prints an order or a batch of ids with a
 * template that is either the only one available or one the user picks in a dialog. Control runs
 * from print through loadYunTemplates to either printWithTemplate or showTemplateDialog, which
 * calls printWithTemplate when an item is confirmed. printWithTemplate requests a ticket preview,
 * then passes the preview URL and the settings built by toRenderParams to
 * PrintAgentUtils.printWithUrl. Every failure path in this object shows a toast, then calls
 * hideLoading and onPrintError on the optional listener. Subscriptions are handed to the RxManager
 * and, when a scope provider is used, bound to it through AutoDispose.
 */
package com.talderia.simple_order.order

import android.content.Context

import cn.synerel.dw.bluetoothprinterlib.PrintAgentUtils
import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest

import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.LocalPrintRenderParams
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.SimpleListChoseWithSureDialog
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.data.TicketPreviewBean
import com.talderia.simple_order.data.WsyCustomPrintTemplateDTO
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

object LocalPrintHelper {

    /**
     * In loadYunTemplates, only custom templates whose printType equals this value are kept; all
     * others are dropped before the caller sees the list.
     */
    private const val LOCAL_PRINT_TEMPLATE_PRINT_TYPE = 2
    /**
     * Sent as the printMethod argument of every preview request made by printWithTemplate.
     */
    private const val LOCAL_PRINT_METHOD = "1"

    /**
     * Main entry point. It validates the target, loads templates for the template bill type and
     * then prints. It shows a dialog only when more than one template comes back.
     */
    fun print(
        mContext: Context,
        scopeProvider: LifecycleScopeProvider<*>,
        rxManager: RxManager,
        orderId: String? = null,
        storeId: String?,
        tenantId: String?,
        billType: Int,
        ids: List<String>? = null,
        templateBillType: Int? = null,
        templateDialogTitle: String = "选择打印模版",
        disablePaging: Boolean = false,
        printMultipleListener: PrintMultipleListener?,
        showSuccessToast: Boolean = true,
        reuseLastPrinter: Boolean = false
    ) {
        // Blank ids are removed and a null list becomes empty. For example, ["a", " ", ""] becomes
        // ["a"], so later checks for a non-empty list mean real ids.
        val printIds = ids?.filter { it.isNotBlank() }.orEmpty()
        // A non-blank orderId or at least one id is required. Otherwise it fails before any
        // network call, and the listener gets the same hideLoading and onPrintError pair as other
        // failures.
        if ((orderId.isNullOrBlank()) && printIds.isEmpty()) {
            ToastUtils.showToast("订单信息无效")
            printMultipleListener?.hideLoading()
            printMultipleListener?.onPrintError()
            return
        }
        // The template list is looked up by templateBillType when one is given, but the preview
        // and print still use billType. With billType 3 and templateBillType 5, templates for 5
        // are fetched and the preview is requested with billType "3".
        val realTemplateBillType = templateBillType ?: billType
        // Both callbacks below hide this loading state; printWithTemplate shows it again for its
        // own request.
        printMultipleListener?.showLoading()
        loadYunTemplates(
            rxManager = rxManager,
            scopeProvider = scopeProvider,
            storeId = storeId,
            billType = realTemplateBillType,
            onSuccess = { templates ->
                printMultipleListener?.hideLoading()
                if (templates.isEmpty()) {
                    ToastUtils.showToast("暂无模板数据")
                    printMultipleListener?.onPrintError()
                } else if (templates.size == 1) {
                    // With exactly one template the user is not asked, and its id is used
                    // directly.
                    printWithTemplate(
                        mContext = mContext,
                        scopeProvider = scopeProvider,
                        rxManager = rxManager,
                        orderId = orderId,
                        ids = printIds,
                        storeId = storeId,
                        tenantId = tenantId,
                        billType = billType,
                        templateId = templates[0].id,
                        disablePaging = disablePaging,
                        printMultipleListener = printMultipleListener,
                        showSuccessToast = showSuccessToast,
                        reuseLastPrinter = reuseLastPrinter
                    )
                } else {
                    // Loading has already been hidden at this point, so nothing is shown as busy
                    // while the dialog waits for a choice.
                    showTemplateDialog(
                        mContext = mContext,
                        templates = templates,
                        orderId = orderId,
                        ids = printIds,
                        storeId = storeId,
                        tenantId = tenantId,
                        billType = billType,
                        scopeProvider = scopeProvider,
                        rxManager = rxManager,
                        templateDialogTitle = templateDialogTitle,
                        disablePaging = disablePaging,
                        printMultipleListener = printMultipleListener,
                        showSuccessToast = showSuccessToast,
                        reuseLastPrinter = reuseLastPrinter
                    )
                }
            },
            onError = { throwable ->
                printMultipleListener?.hideLoading()
                ToastUtils.showToast(throwable.message ?: "获取打印模版失败")
                printMultipleListener?.onPrintError()
            }
        )
    }

    /**
     * Skips template loading and prints only by orderId, because ids is always empty here.
     * scopeProvider may be null when bindLifecycle is false. Its defaults differ from print: no
     * success toast, and the last printer is reused.
     */
    fun printWithKnownTemplate(
        mContext: Context,
        scopeProvider: LifecycleScopeProvider<*>?,
        rxManager: RxManager,
        orderId: String?,
        storeId: String?,
        tenantId: String?,
        billType: Int,
        templateId: String,
        printMultipleListener: PrintMultipleListener?,
        showSuccessToast: Boolean = false,
        reuseLastPrinter: Boolean = true,
        bindLifecycle: Boolean = true
    ) {
        printWithTemplate(
            mContext = mContext,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            orderId = orderId,
            ids = emptyList(),
            storeId = storeId,
            tenantId = tenantId,
            billType = billType,
            templateId = templateId,
            disablePaging = false,
            printMultipleListener = printMultipleListener,
            showSuccessToast = showSuccessToast,
            reuseLastPrinter = reuseLastPrinter,
            bindLifecycle = bindLifecycle
        )
    }

    /**
     * Public wrapper that returns the filtered template list to callers building their own picker.
     * It does no listener or toast handling.
     */
    fun loadTemplatesForSelect(
        rxManager: RxManager,
        scopeProvider: LifecycleScopeProvider<*>,
        storeId: String?,
        billType: Int,
        onSuccess: (List<YunPrintTemplateData>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        loadYunTemplates(
            rxManager = rxManager,
            scopeProvider = scopeProvider,
            storeId = storeId,
            billType = billType,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Returns templates through the callbacks and never through a return value. Which endpoint is
     * used is decided at call time by Constants.useYunCustomPrintType.
     */
    private fun loadYunTemplates(
        rxManager: RxManager,
        scopeProvider: LifecycleScopeProvider<*>,
        storeId: String?,
        billType: Int,
        onSuccess: (List<YunPrintTemplateData>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // A null storeId is sent as an empty string instead of being left out of the map.
        val params = hashMapOf<String, Any>(
            "storeId" to (storeId ?: ""),
            "billType" to billType
        )
        val flowable = if (Constants.useYunCustomPrintType) {
            // Only the custom-template request adds the enable flag; the other endpoint gets just
            // storeId and billType.
            params["enable"] = true
            MyRetrofit.create.getYunCustomTemplateList(params)
                .map { response ->
                    response
                        .filter { it.printType == LOCAL_PRINT_TEMPLATE_PRINT_TYPE }
                        .map { template ->
                            YunPrintTemplateData().apply {
                                // Each custom template is converted to YunPrintTemplateData so
                                // both branches emit the same type. A null isDefault is treated as
                                // not selected.
                                id = template.id
                                templateName = template.name
                                select = template.isDefault ?: false
                            }
                        }
                }
        } else {
            // This endpoint is passed through as is, with no print-type filtering.
            MyRetrofit.create.getYunOrderTemplates(params)
                .map { response -> response }
        }
        // AutoDispose disposes the subscription when the scope ends, so neither callback runs if
        // that happens first.
        rxManager.subscribe(
            flowable.compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    { templates -> onSuccess(templates) },
                    { throwable -> onError(throwable) }
                )
        )
    }

    private fun showTemplateDialog(
        mContext: Context,
        templates: List<YunPrintTemplateData>,
        orderId: String?,
        ids: List<String>,
        storeId: String?,
        tenantId: String?,
        billType: Int,
        scopeProvider: LifecycleScopeProvider<*>,
        rxManager: RxManager,
        templateDialogTitle: String,
        disablePaging: Boolean,
        printMultipleListener: PrintMultipleListener?,
        showSuccessToast: Boolean,
        reuseLastPrinter: Boolean
    ) {
        // The dialog lists the templates and prints with the id of the item confirmed through the
        // top button listener.
        SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext)
            .setTitle(templateDialogTitle)
            .setListData(templates)
            .setBtnTopListener(object : SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
                override fun onItemClick(item: YunPrintTemplateData) {
                    printWithTemplate(
                        mContext = mContext,
                        scopeProvider = scopeProvider,
                        rxManager = rxManager,
                        orderId = orderId,
                        ids = ids,
                        storeId = storeId,
                        tenantId = tenantId,
                        billType = billType,
                        templateId = item.id,
                        disablePaging = disablePaging,
                        printMultipleListener = printMultipleListener,
                        showSuccessToast = showSuccessToast,
                        reuseLastPrinter = reuseLastPrinter
                    )
                }
            })
            .show()
    }

    /**
     * Requests the ticket preview for one template and starts printing. ids, when non-empty, take
     * priority over orderId for the print request.
     */
    private fun printWithTemplate(
        mContext: Context,
        scopeProvider: LifecycleScopeProvider<*>?,
        rxManager: RxManager,
        orderId: String?,
        ids: List<String>,
        storeId: String?,
        tenantId: String?,
        billType: Int,
        templateId: String?,
        disablePaging: Boolean,
        printMultipleListener: PrintMultipleListener?,
        showSuccessToast: Boolean = true,
        reuseLastPrinter: Boolean = false,
        bindLifecycle: Boolean = true
    ) {
        // A null or empty template id fails at once, which can happen with templates whose id was
        // missing in the server response.
        if (templateId.isNullOrEmpty()) {
            ToastUtils.showToast("打印模版无效")
            printMultipleListener?.hideLoading()
            printMultipleListener?.onPrintError()
            return
        }
        // Lifecycle binding was requested but no scope is available, so it fails instead of
        // subscribing unbound.
        if (bindLifecycle && scopeProvider == null) {
            ToastUtils.showToast("打印环境已失效")
            printMultipleListener?.hideLoading()
            printMultipleListener?.onPrintError()
            return
        }
        printMultipleListener?.showLoading()
        // Ids are joined with commas, so ["a","b"] becomes "a,b", and an empty list becomes null.
        val idsJoined = ids.takeIf { it.isNotEmpty() }?.joinToString(",")
        // A blank orderId is sent as null. type is always null here.
        val previewFlowable = MyRetrofit.create.getTicketPreviewUrl(
            storeId = storeId,
            tenantId = tenantId,
            type = null,
            orderId = orderId?.ifBlank { null },
            billType = billType.toString(),
            templateId = templateId,
            idList = idsJoined,
            printMethod = LOCAL_PRINT_METHOD
        ).compose(RxSchedulers.compose())
        // The preview response carries both the URL to print and the optional template settings
        // used for rendering.
        val onPreviewSuccess: (TicketPreviewBean) -> Unit = { ticketPreviewBean ->
            val previewUrl = ticketPreviewBean.previewUrl
            if (previewUrl.isNullOrEmpty()) {
                // An empty or missing URL is treated as a failure even though the request itself
                // succeeded.
                printMultipleListener?.hideLoading()
                ToastUtils.showToast("获取打印预览地址失败")
                printMultipleListener?.onPrintError()
            } else {
                // The batch form is used whenever ids exist, even if orderId is also set. The list
                // is copied into an ArrayList for the request.
                val printWifiRequest = if (ids.isNotEmpty()) {
                    PrintWifiRequest(
                        billType = billType,
                        orderIds = ArrayList(ids),
                        storeId = storeId
                    )
                } else {
                    PrintWifiRequest(
                        billType = billType,
                        orderId = orderId,
                        storeId = storeId
                    )
                }
                // From here PrintAgentUtils drives the listener; this method does not hide loading
                // on the success path.
                PrintAgentUtils.printWithUrl(
                    mContext = mContext,
                    scopeProvider = scopeProvider,
                    rxManager = rxManager,
                    url = previewUrl,
                    request = printWifiRequest,
                    billType = billType,
                    renderParams = toRenderParams(ticketPreviewBean.wsyCustomPrintTemplateDTO, disablePaging),
                    printMultipleListener = printMultipleListener,
                    showSuccessToast = showSuccessToast,
                    reuseLastPrinter = reuseLastPrinter
                )
            }
        }
        // Shared by both subscription forms so bound and unbound requests report errors the same
        // way.
        val onPreviewError: (Throwable) -> Unit = { throwable ->
            printMultipleListener?.hideLoading()
            ToastUtils.showToast(throwable.message ?: "获取打印预览地址失败")
            printMultipleListener?.onPrintError()
        }
        // When bindLifecycle is false the request is not tied to any scope and is tracked only by
        // the RxManager.
        val previewDisposable = if (bindLifecycle && scopeProvider != null) {
            previewFlowable.`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ ticketPreviewBean -> onPreviewSuccess(ticketPreviewBean) }, { throwable -> onPreviewError(throwable) })
        } else {
            previewFlowable.subscribe({ ticketPreviewBean -> onPreviewSuccess(ticketPreviewBean) }, { throwable -> onPreviewError(throwable) })
        }
        rxManager.subscribe(previewDisposable)
    }

    /**
     * Turns the server template settings into printer render parameters, returning null when the
     * preview carried no template.
     */
    private fun toRenderParams(
        dto: WsyCustomPrintTemplateDTO?,
        disablePaging: Boolean = false
    ): LocalPrintRenderParams? {
        if (dto == null) return null
        // pageHeight is divided by ten while pageWidth is kept, so a height of 800 becomes 80.0.
        // disablePaging forces isPaging and isPagingNumber to false and fontType to 1, overriding
        // the template's own values.
        return LocalPrintRenderParams(
            pageWidth = dto.pageWidth?.toDouble(),
            pageHeight = dto.pageHeight?.let { it.toDouble() / 10.0 },
            isPaging = if (disablePaging) false else dto.isPaging,
            isPagingNumber = if (disablePaging) false else dto.isPagingNumber,
            fontType = if (disablePaging) 1 else dto.fontType,
            copies = dto.copies,
            pageFontSize = dto.pageFontSize,
            printType = dto.printType,
            renderMode = dto.renderMode,
            templateType = dto.templateType
        )
    }
}
