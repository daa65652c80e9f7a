/*
 * Decides whether and how an export record can be printed, then starts the matching print helper.
 * canPrint and executePrint resolve arguments the same way. Distribution args come first: an
 * explicit non-empty list, or else args parsed from exportParam for the distribution type. After
 * that come task args, built from a trimmed task id and a mapped bill type. startPrint can put a
 * confirmation dialog in front of executePrint, and the store id comes from
 * MUserManager.getShopId() when task args are built.
 */
package com.talderia.simple_order.export

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxManager
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.export.ExportPreviewPrintArgs.DistributionPrintArgs
import com.talderia.simple_order.export.ExportPreviewPrintArgs.TaskPrintArgs
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

object ExportRecordPrintHelper {

    /**
     * Shown when showLatestDataConfirm is set; it warns that the printed bill is built from the
     * latest data and may differ from the downloaded file.
     */
    private const val LATEST_DATA_PRINT_CONFIRM_MSG =
        "当前打印的是基于最新数据生成的账单，可能与下载记录中的历史文件存在差异，是否继续？"

    fun canPrint(
        exportType: Int?,
        exportTaskId: String?,
        exportParam: String? = null,
        distributionPrintArgs: DistributionPrintArgs? = null
    ): Boolean {
        // Uses the same resolvers as executePrint, so true means a later print call reaches one of
        // the two helpers.
        return resolveDistributionArgs(exportType, exportParam, distributionPrintArgs) != null ||
            resolveTaskArgs(exportType, exportTaskId) != null
    }

    /**
     * @param showLatestDataConfirm 是否展示「基于最新数据生成账单」确认提示
     */
    fun startPrint(
        activity: BaseActivity,
        rxManager: RxManager,
        scopeProvider: LifecycleScopeProvider<*>,
        exportType: Int?,
        exportTaskId: String?,
        exportParam: String? = null,
        distributionPrintArgs: DistributionPrintArgs? = null,
        showLatestDataConfirm: Boolean = false
    ) {
        // Deferred so the same call can run at once or from the dialog's confirm callback.
        val doPrint = {
            executePrint(
                activity = activity,
                rxManager = rxManager,
                scopeProvider = scopeProvider,
                exportType = exportType,
                exportTaskId = exportTaskId,
                exportParam = exportParam,
                distributionPrintArgs = distributionPrintArgs
            )
        }
        // With confirmation, printing starts only from onBtnOkClick.
        if (showLatestDataConfirm) {
            PSMsgDialog(activity)
                .setTitle_2("温馨提示")
                .setMsg(LATEST_DATA_PRINT_CONFIRM_MSG)
                .setLeft("取消")
                .setRight("继续打印")
                .setBtnOkListener_2(object : BtnMsgOkListener {
                    override fun onBtnOkClick() {
                        doPrint()
                    }
                })
                .show()
        } else {
            doPrint()
        }
    }

    private fun executePrint(
        activity: BaseActivity,
        rxManager: RxManager,
        scopeProvider: LifecycleScopeProvider<*>,
        exportType: Int?,
        exportTaskId: String?,
        exportParam: String?,
        distributionPrintArgs: DistributionPrintArgs?
    ) {
        val distributionArgs = resolveDistributionArgs(exportType, exportParam, distributionPrintArgs)
        // Distribution printing takes precedence and the task path is then not tried; the raw
        // exportTaskId is still forwarded.
        if (distributionArgs != null) {
            DistributionExportPrintHelper(
                activity = activity,
                rxManager = rxManager,
                scopeProvider = scopeProvider,
                exportWayType = distributionArgs.exportWayType,
                idList = distributionArgs.selectIdList,
                storeId = distributionArgs.storeId,
                exportTaskId = exportTaskId
            ).startPrint()
            return
        }
        // Does nothing when neither path resolves, for example with a null type or a blank id.
        val taskArgs = resolveTaskArgs(exportType, exportTaskId) ?: return
        exportType?.let { type ->
            ExportTaskPrintHelper(
                activity = activity,
                rxManager = rxManager,
                scopeProvider = scopeProvider,
                exportTaskId = taskArgs.exportTaskId,
                billType = taskArgs.billType,
                storeId = taskArgs.storeId,
                exportType = type
            ).startPrint()
        }
    }

    private fun resolveDistributionArgs(
        exportType: Int?,
        exportParam: String?,
        distributionPrintArgs: DistributionPrintArgs?
    ): DistributionPrintArgs? {
        // An explicit args object with an empty selection list is ignored and falls through to
        // parsing.
        if (distributionPrintArgs != null && distributionPrintArgs.selectIdList.isNotEmpty()) {
            return distributionPrintArgs
        }
        // 仅 exportType 56 从 exportParam 解析分销打印参数
        if (exportType != ExportType.DISTRIBUTION) return null
        return ExportParamParser.parseDistributionPrintArgs(exportParam)
    }

    private fun resolveTaskArgs(exportType: Int?, exportTaskId: String?): TaskPrintArgs? {
        if (exportType == null) return null
        // Trimming turns " 123 " into "123" and a whitespace-only id into "", which is rejected.
        val taskId = exportTaskId?.trim().orEmpty()
        if (taskId.isEmpty()) return null
        // Types without a bill mapping cannot print by task.
        val billType = ExportPrintBillType.resolve(exportType) ?: return null
        return TaskPrintArgs(
            exportTaskId = taskId,
            billType = billType,
            storeId = MUserManager.getShopId()
        )
    }
}
