/*
 * Works out which template a bill's long-image preview should use, then asks the server for the
 * preview URL, and can open the preview screen with the result. fetchPreviewUrl calls
 * resolveTemplateId, which loads the tenant's template settings and branches on their type. Type 1
 * goes ahead with no template id. Type 2 uses the configured link id, or, when that id is "0",
 * loads the enabled share templates and either picks the only one or lets the user choose in a
 * dialog. All requests run through RxManager and are bound to the given lifecycle scope with
 * AutoDispose. openPreviewActivity is a separate step that takes the bean fetchPreviewUrl returns.
 */
package com.talderia.simple_order.print

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.data.TicketPreviewBean
import com.talderia.simple_order.order.PrintPreviewActivity
import com.talderia.simple_order.print.model.LongImagePreviewCloudBoxDataModel
import com.uber.autodispose.AutoDispose

/**
 * 长图预览分享：按单据类型解析模板（type 1 直连预览，type 2 选模板），并获取预览地址。
 */
object LongImagePreviewShareHelper {

    /** 模板 linkId 为此值时需从模板列表中选择 */
    const val SHARE_CHOOSE_TEMPLATE_ID = "0"

    /**
     * 仅调用 [getTicketPreviewUrl]，不打开预览页。
     */
    fun fetchPreviewUrl(
        context: Context,
        rxManager: RxManager,
        scopeProvider: AndroidLifecycleScopeProvider,
        billType: Int,
        storeId: String?,
        tenantId: String?,
        orderId: String?,
        onLoading: ((Boolean) -> Unit)? = null,
        onResult: (TicketPreviewBean?) -> Unit
    ) {
        // Loading starts before the template lookup. onBeforeTemplateChoose turns it off just
        // before the choice dialog opens, so the indicator is not shown while the user is picking.
        onLoading?.invoke(true)
        resolveTemplateId(context, rxManager, scopeProvider, billType, onBeforeTemplateChoose = {
            onLoading?.invoke(false)
        }) { canPreview, templateId ->
            if (!canPreview) {
                // No preview request is sent when no template can be resolved. Loading is ended
                // and the caller gets null.
                onLoading?.invoke(false)
                onResult(null)
                return@resolveTemplateId
            }
            // Loading is switched back on because the dialog path may have turned it off.
            onLoading?.invoke(true)
            // An empty template id is sent as null, the same as the type 1 path. For example, a
            // linkId of "" reaches the server as null.
            rxManager.subscribe(
                MyRetrofit.create.getTicketPreviewUrl(
                    storeId,
                    tenantId,
                    "34",
                    orderId,
                    billType.toString(),
                    templateId?.takeIf { it.isNotEmpty() }
                )
                    .compose(RxSchedulers.compose())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe({ ticket ->
                        onLoading?.invoke(false)
                        // A successful response that has no URL is treated as a failure: a toast
                        // is shown and null is returned.
                        val url = ticket.previewUrl
                        if (url.isNullOrEmpty()) {
                            ToastUtils.showToast("预览地址获取失败")
                            onResult(null)
                        } else {
                            onResult(ticket)
                        }
                    }, { throwable ->
                        onLoading?.invoke(false)
                        // On a network or parse error the throwable's message is shown and the
                        // caller gets null.
                        ToastUtils.showToast(throwable.message)
                        onResult(null)
                    })
            )
        }
    }

    /**
     * Passes the preview fields to PrintPreviewActivity as intent extras. personType defaults to
     * 1.
     */
    fun openPreviewActivity(
        context: Context,
        billType: Int,
        preview: TicketPreviewBean,
        personType: Int = 1
    ) {
        val intent = Intent(context, PrintPreviewActivity::class.java).apply {
            putExtra("billType", billType)
            putExtra("personType", personType)
            putExtra("previewUrl", preview.previewUrl)
            // A null preview type is sent as 0.
            putExtra("previewType", preview.type ?: 0)
            putExtra("previewTitle", preview.title)
        }
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // Activity, such as an application context.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * 解析是否可请求预览及使用的 [templateId]（type 1 为 null，type 2 为配置的或用户所选模板 id）。
     * 若模板类型为 2 且需弹窗，会先调用 [onBeforeTemplateChoose]。
     */
    fun resolveTemplateId(
        context: Context,
        rxManager: RxManager,
        scopeProvider: AndroidLifecycleScopeProvider,
        billType: Int,
        onBeforeTemplateChoose: (() -> Unit)? = null,
        onResult: (canPreview: Boolean, templateId: String?) -> Unit
    ) {
        // The template settings are requested for the current user's tenant.
        val templateParams = HashMap<String, Any>().apply {
            put("tenantId", MUserManager.getTenantId())
        }
        rxManager.subscribe(
            MyRetrofit.create.getLongImagePreviewTemplateDataApi(templateParams)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ templates ->
                    val target = templates.firstOrNull { it.billType == billType }
                    // Only the first template whose billType matches is used. With no match,
                    // preview is not possible.
                    if (target == null) {
                        onResult(false, null)
                        return@subscribe
                    }
                    // A null type falls through to the elvis branch and reports that preview is
                    // not possible. Any type other than 1 or 2 is rejected the same way.
                    target.type?.let { type ->
                        when (type) {
                            1 -> onResult(true, null)
                            2 -> {
                                // This compares against the literal "0", the same value as
                                // SHARE_CHOOSE_TEMPLATE_ID, meaning a template must be chosen.
                                if (target.linkId == "0") {
                                    fetchShareTemplateList(
                                        context,
                                        rxManager,
                                        scopeProvider,
                                        billType,
                                        onBeforeTemplateChoose,
                                        onResult
                                    )
                                } else {
                                    // The configured linkId is passed through unchanged, even if
                                    // it is null or empty.
                                    onResult(true, target.linkId)
                                }
                            }
                            else -> onResult(false, null)
                        }
                    } ?: onResult(false, null)
                }, { throwable ->
                    ToastUtils.showToast(throwable.message)
                    // Errors show a toast and report that preview is not possible.
                    onResult(false, null)
                })
        )
    }

    /** 分享类模板列表 + 唯一/默认/弹窗（type 2） */
    private fun fetchShareTemplateList(
        context: Context,
        rxManager: RxManager,
        scopeProvider: AndroidLifecycleScopeProvider,
        billType: Int,
        onBeforeTemplateChoose: (() -> Unit)?,
        onResult: (Boolean, String?) -> Unit
    ) {
        // The query fixes storeId to empty, printType to "2" and enable to 1. Only billType
        // changes between calls.
        val templateListParams = HashMap<String, Any>().apply {
            put("storeId", "")
            put("billType", billType)
            put("printType", "2")
            put("enable", 1)
        }
        rxManager.subscribe(
            MyRetrofit.create.getLongImagePreviewCloudBoxTemplateDataListApi(templateListParams)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ rawList ->
                    val templates = rawList?.filter { !it.id.isNullOrEmpty() && it.id != "0" }
                        ?: emptyList()
                    // The list is checked after entries with a null, empty or "0" id are removed.
                    // For example, ids [null, "0", "7"] leave only "7".
                    if (templates.isEmpty()) {
                        ToastUtils.showToast("暂无数据")
                        onResult(false, null)
                        return@subscribe
                    }
                    // Template selection can show a dialog, so it is switched to the UI thread.
                    ThreadUtils.runOnUiThread {
                        tryAutoSelectOrShowDialog(
                            context,
                            templates,
                            onBeforeTemplateChoose,
                            onResult
                        )
                    }
                }, { throwable ->
                    ToastUtils.showToast(throwable.message)
                    onResult(false, null)
                })
        )
    }

    private fun tryAutoSelectOrShowDialog(
        context: Context,
        templates: List<LongImagePreviewCloudBoxDataModel>,
        onBeforeTemplateChoose: (() -> Unit)?,
        onResult: (Boolean, String?) -> Unit
    ) {
        when {
            // A single template is used directly. No dialog is shown and onBeforeTemplateChoose is
            // not called, so loading stays on.
            templates.size == 1 -> {
                onResult(true, templates.first().id)
            }
            else -> {
                onBeforeTemplateChoose?.invoke()
                // The first template marked isDefault is preselected in the dialog. If none is
                // marked, nothing starts selected.
                val defaultId = templates.firstOrNull { it.isDefault == true }?.id
                showTemplateChooseDialog(context, templates, defaultId, onResult)
            }
        }
    }

    private fun showTemplateChooseDialog(
        context: Context,
        templates: List<LongImagePreviewCloudBoxDataModel>,
        defaultTemplateId: String?,
        onResult: (Boolean, String?) -> Unit
    ) {
        // The result is reported only when the user confirms. The dialog itself decides what
        // happens on cancel.
        LongImagePreviewSelectionDialog.show(
            context = context,
            items = templates,
            itemLabel = { it.name.orEmpty() },
            isInitiallySelected = { model ->
                !defaultTemplateId.isNullOrEmpty() && model.id == defaultTemplateId
            },
            onConfirm = { model ->
                if (model.id.isNullOrEmpty()) {
                    // A confirmed template without an id shows a toast and does not call onResult,
                    // so the flow waits for another choice.
                    ToastUtils.showToast("请至少选一个")
                } else {
                    onResult(true, model.id)
                }
            }
        )
    }
}
