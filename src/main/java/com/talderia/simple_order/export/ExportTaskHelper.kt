/*
 * Submits an asynchronous export job, polls its status on the main thread with growing delays, and
 * opens the export preview once the server reports it finished. submit starts a new poll
 * generation, cancels any pending check and sends the job; each status response either ends the
 * chain or makes startPollExport schedule the next step. The singleton holds the pending Runnable
 * and a generation counter, so only the latest chain is live and replies to older ones are
 * dropped. The customer-bill path loads enabled shops, shows an options dialog and feeds the
 * choices into submit; when polling runs out, a dialog points to the download center.
 */
package com.talderia.simple_order.export

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.come_and_go.ExportDialog
import com.talderia.simple_order.my.DownloadCenterActivity
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.lifecycle.LifecycleScopeProvider
import io.reactivex.functions.Consumer
import org.json.JSONException
import org.json.JSONObject

/**
 * 异步导出任务：提交 → 轮询进度 → 成功后进入预览/打印。
 */
object ExportTaskHelper {

    /** 超时仍未完成时的提示 */
    private const val POLL_TIMEOUT_DIALOG_MSG = "数据量过多暂无法预览，前往「下载中心」即可查看完整内容"

    // 渐进式轮询：1s → 2s → 3s → 4s，共准备 10 秒上限
    private val POLL_STEP_DELAYS_MS = longArrayOf(1000L, 2000L, 3000L, 4000L)

    /**
     * Bound to the main looper so every scheduled status check, and the next step it schedules,
     * runs on the UI thread; one instance is shared by all exports.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only the most recently scheduled check, which is what cancelPoll can remove before it
     * runs.
     */
    private var pollRunnable: Runnable? = null
    /**
     * Each poll chain captures this value when it schedules a check and ignores any response that
     * arrives after the value has changed.
     */
    private var pollGeneration = 0

    /** 提交导出任务并轮询直至成功/失败 */
    fun submit(
        activity: BaseActivity,
        rxManager: RxManager,
        scopeProvider: LifecycleScopeProvider<*>,
        exportType: Int,
        paramMap: Map<String, Any?>,
        distributionPrintArgs: ExportPreviewPrintArgs.DistributionPrintArgs? = null,
        printStoreId: String? = null,
        onStart: () -> Unit = {},
        onComplete: () -> Unit = {},
        onSuccess: () -> Unit = {},
    ) {
        // Incremented before cancelling, because a request whose Runnable already ran cannot be
        // removed; its response will now see a mismatch and stop.
        pollGeneration++
        cancelPoll()
        // The loading UI starts here, and the ending paths below (submit error, empty id, closed
        // screen, timeout, status 1 or 2) call onComplete to close it.
        onStart()
        MyRetrofit.create
            .submitExportTask(hashMapOf("exportType" to exportType, "paramMap" to paramMap))
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .let { observable ->
                rxManager.subscribe(
                    observable.subscribe(
                        Consumer {
                            // A null or blank id counts as a failed submit, so no polling starts.
                            val exportId = it.data?.trim()
                            if (exportId.isNullOrEmpty()) {
                                onComplete()
                                ToastUtils.showToast("导出任务提交失败")
                                return@Consumer
                            }
                            // Step 0 means the first status check runs 1000 ms from now.
                            startPollExport(
                                activity,
                                rxManager,
                                scopeProvider,
                                exportId,
                                exportType,
                                distributionPrintArgs,
                                printStoreId,
                                onComplete,
                                onSuccess,
                                0,
                            )
                        },
                        Consumer {
                            // A network or server error on submit ends the task without polling.
                            onComplete()
                            ToastUtils.showToast(it.message)
                        })
                )
            }
    }

    /**
     * Schedules one status check after POLL_STEP_DELAYS_MS[step], and each reply that is still
     * pending schedules the next with step + 1. With delays 1, 2, 3 and 4 s, checks fire at about
     * 1, 3, 6 and 10 s plus request time, and the call with step 4 ends as a timeout.
     */
    private fun startPollExport(
        activity: BaseActivity,
        rxManager: RxManager,
        scopeProvider: LifecycleScopeProvider<*>,
        exportId: String,
        exportType: Int,
        distributionPrintArgs: ExportPreviewPrintArgs.DistributionPrintArgs?,
        printStoreId: String?,
        onComplete: () -> Unit,
        onSuccess: () -> Unit,
        step: Int,
    ) {
        // Checked before scheduling so a closed screen gets no new requests and its loading UI is
        // released.
        if (activity.isFinishing || activity.isDestroyed) {
            cancelPoll()
            onComplete()
            return
        }
        // For example, after the fourth check at step 3 returns unfinished, step becomes 4, which
        // equals the array size, so polling stops and the dialog is shown.
        if (step >= POLL_STEP_DELAYS_MS.size) {
            cancelPoll()
            onComplete()
            showPollTimeoutDialog(activity)
            return
        }
        // Captured now so the callbacks can tell whether a newer submit has started since this
        // check was scheduled.
        val generation = pollGeneration
        pollRunnable = Runnable {
            MyRetrofit.create.getExportInfo(exportId)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .let { observable ->
                    rxManager.subscribe(
                        observable.subscribe(
                            Consumer {
                                // A stale reply returns without calling this chain's onComplete or
                                // scheduling anything.
                                if (generation != pollGeneration) return@Consumer
                                // The screen may have closed during the request, so this is
                                // checked again before touching the UI.
                                if (activity.isFinishing || activity.isDestroyed) {
                                    cancelPoll()
                                    onComplete()
                                    return@Consumer
                                }
                                // Null data gives a null status, which falls to the else branch
                                // and keeps polling.
                                val exportRecord = it.data
                                val status = exportRecord?.status
                                // 1：导出完成；2：导出失败；其余继续轮询
                                when (status) {
                                    1 -> {
                                        cancelPoll()
                                        onComplete()
                                        // exportRecord is non-null here because status 1 was read
                                        // from it.
                                        val exportUrl = exportRecord!!.exportUrl
                                        if (exportUrl.isNullOrBlank()) {
                                            ToastUtils.showToast("导出成功，但下载地址无效")
                                            return@Consumer
                                        }
                                        ExportPreviewLauncher.openFromExport(
                                            activity,
                                            exportRecord,
                                            exportType,
                                            distributionPrintArgs,
                                            buildTaskPrintArgs(exportType, exportId, printStoreId),
                                        )
                                        // onSuccess runs only after the preview was launched; a
                                        // blank URL ends the task without it.
                                        onSuccess()
                                    }

                                    // Status 2 ends polling with a toast and no preview.
                                    2 -> {
                                        cancelPoll()
                                        onComplete()
                                        ToastUtils.showToast("导出失败，请重试")
                                    }

                                    else -> startPollExport(
                                        activity,
                                        rxManager,
                                        scopeProvider,
                                        exportId,
                                        exportType,
                                        distributionPrintArgs,
                                        printStoreId,
                                        onComplete,
                                        onSuccess,
                                        step + 1,
                                    )
                                }
                            },
                            Consumer {
                                // A failed status request is treated as still pending and uses up
                                // one step, so repeated errors also end in the timeout dialog.
                                if (generation != pollGeneration) return@Consumer
                                startPollExport(
                                    activity,
                                    rxManager,
                                    scopeProvider,
                                    exportId,
                                    exportType,
                                    distributionPrintArgs,
                                    printStoreId,
                                    onComplete,
                                    onSuccess,
                                    step + 1,
                                )
                            },
                        ),
                    )
                }
        }.also {
            // The Runnable is stored before it is posted, so cancelPoll can remove it during the
            // delay.
            pollHandler.postDelayed(it, POLL_STEP_DELAYS_MS[step])
        }
    }

    /**
     * Skipped on a closed screen so that no dialog is attached to a finishing Activity.
     */
    private fun showPollTimeoutDialog(activity: BaseActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        PSMsgDialog(activity)
            .setTitleGone(true)
            .setMsg(POLL_TIMEOUT_DIALOG_MSG)
            .setLeft("取消")
            .setRight("立即前往")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                // The confirm button opens DownloadCenterActivity, and the cancel button only
                // dismisses the dialog.
                override fun onBtnOkClick() {
                    activity.startActivity(Intent(activity, DownloadCenterActivity::class.java))
                }

                override fun onBtnCancelClick() = Unit
            })
            .show()
    }

    /**
     * Removes only a check still waiting in the Handler; a request already sent is not cancelled
     * here.
     */
    fun cancelPoll() {
        pollRunnable?.let { pollHandler.removeCallbacks(it) }
        pollRunnable = null
    }

    /**
     * 根据 [exportType] 构建任务打印参数，映射由 [ExportPrintBillType] 决定；
     * [printStoreId] 为空或空白时使用当前店铺。
     */
    private fun buildTaskPrintArgs(
        exportType: Int,
        exportTaskId: String,
        printStoreId: String?,
    ): ExportPreviewPrintArgs.TaskPrintArgs? =
        ExportPrintBillType.resolve(exportType)?.let { billPrintType ->
            ExportPreviewPrintArgs.TaskPrintArgs(
                exportTaskId,
                billPrintType,
                printStoreId?.takeIf { it.isNotBlank() } ?: MUserManager.getShopId(),
            )
        }

    // --- 客户账单（exportType=53）============================================

    /**
     * 根据 H5 传入的参数拉取店铺、弹出选项、提交异步任务。
     */
    @Throws(JSONException::class)
    fun showCustomerBillExportFromH5(
        activity: BaseActivity,
        scopeProvider: LifecycleScopeProvider<*>,
        paramsJson: String,
    ) {
        // A blank string is parsed as an empty object, and malformed JSON throws JSONException to
        // the caller before the loading dialog appears.
        val params = JSONObject(paramsJson.ifBlank { "{}" })
        // Both callbacks hide this dialog before doing anything else.
        activity.showLoadingDialog()
        activity.rxManager.subscribe(
            MyRetrofit.create.getShopList(hashMapOf("isEnable" to true))
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    Consumer {
                        activity.hideLoadingDialog()
                        val shopList = it.list
                        val shops = shopList
                        // A null or empty shop list stops here with a toast, and the export dialog
                        // is never shown.
                        if (shops.isNullOrEmpty()) {
                            ToastUtils.showToast("暂无店铺数据")
                            return@Consumer
                        }
                        // The second value from the dialog is ignored; the rest go straight into
                        // the submit parameters.
                        ExportDialog(activity, shops, 1).showDialog { type, _, remark, address, shopIds ->
                            submitCustomerBillExportFromH5(
                                activity = activity,
                                scopeProvider = scopeProvider,
                                params = params,
                                type = type,
                                remark = remark,
                                address = address,
                                shopIds = shopIds,
                            )
                        }
                    },
                    Consumer {
                        activity.hideLoadingDialog()
                        ToastUtils.showToast(it.message)
                    },
                ),
        )
    }

    private fun submitCustomerBillExportFromH5(
        activity: BaseActivity,
        scopeProvider: LifecycleScopeProvider<*>,
        params: JSONObject,
        type: Int,
        remark: Boolean,
        address: Boolean,
        shopIds: ArrayList<String>,
    ) {
        // A non-empty customer.customerId wins; otherwise the top-level customerId is used, which
        // optString turns into an empty string when the key is missing.
        val customerId = params.optJSONObject("customer")?.optString("customerId")
            ?.takeIf { it.isNotEmpty() }
            ?: params.optString("customerId")
        // Empty strings become null, so absent dates and settle status reach the builder as null
        // rather than "".
        val startTime = params.optString("startTime").takeIf { it.isNotEmpty() }
        val endTime = params.optString("endTime").takeIf { it.isNotEmpty() }
        val settleStatus = params.optString("settleStatus").takeIf { it.isNotEmpty() }
        // Only whether any shop was chosen is passed to the builder, and orderStatus is added to
        // the resulting map afterwards.
        val paramMap = ExportParamBuilder.buildCustomerBillExportParam(
            customerId,
            type,
            startTime,
            endTime,
            settleStatus,
            remark,
            shopIds.isNotEmpty(),
            address,
        ).apply { put("orderStatus", 4) }
        // No distribution or store print arguments are passed, so the task print arguments, if
        // ExportPrintBillType resolves this type, use the current shop id.
        submit(
            activity = activity,
            rxManager = activity.rxManager,
            scopeProvider = scopeProvider,
            exportType = ExportType.CUSTOMER_BILL,
            paramMap = paramMap,
            onStart = { activity.showLoadingDialog() },
            onComplete = { activity.hideLoadingDialog() },
        )
    }
}
