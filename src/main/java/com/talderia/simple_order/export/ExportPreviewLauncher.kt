/*
 * Starts ExportPreviewActivity from either the download center or an export record. The intent
 * carries the file URLs, name and type, and may also carry print extras. Both entry points share
 * buildIntent and tag the intent with an entrySource constant. They then add distribution extras
 * (way type, selection list, store) and/or task extras (task id, bill type, store). A later
 * putExtra call replaces an earlier value under the same key, so the order in which extras are
 * applied decides which storeId and exportTaskId the activity reads.
 */
package com.talderia.simple_order.export

import android.content.Intent
import com.peltafen.common.base.BaseActivity
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.data.ExportRecordBean

object ExportPreviewLauncher {
    /**
     * Values for the entrySource extra, telling the preview which screen opened it.
     */
    const val ENTRY_SOURCE_DOWNLOAD_CENTER = 0
    const val ENTRY_SOURCE_EXPORT = 1

    /**
     * The download-center entry rebuilds print extras from the stored exportType, exportParam and
     * exportTaskId; showPurchase is false unless the flag is exactly true, so null counts as
     * false.
     */
    fun openFromDownloadCenter(
        activity: BaseActivity,
        exportUrl: String,
        previewUrl: String?,
        exportName: String,
        exportType: Int?,
        exportTaskId: String? = null,
        exportParam: String? = null,
        isShowPurchase: Boolean? = false
    ) {
        val intent = buildIntent(activity, exportUrl, previewUrl, exportName, exportType)
            .putExtra("entrySource", ENTRY_SOURCE_DOWNLOAD_CENTER)
            .putExtra("exportTaskId", exportTaskId)
            .putExtra("showPurchase", isShowPurchase == true)
        applyDistributionPrintExtras(intent, exportType, exportParam)
        // Runs after the distribution extras, so if both apply, its storeId overwrites theirs.
        applyTaskPrintExtras(intent, exportType, exportTaskId)
        activity.startActivity(intent)
    }

    fun openFromExport(
        activity: BaseActivity,
        exportInfo: ExportRecordBean,
        exportType: Int,
        distributionPrintArgs: ExportPreviewPrintArgs.DistributionPrintArgs? = null,
        taskPrintArgs: ExportPreviewPrintArgs.TaskPrintArgs? = null
    ) {
        // Without a download URL nothing is launched.
        val downloadUrl = exportInfo.exportUrl ?: return
        // A null or blank name such as "  " becomes "export.xlsx".
        val exportName = exportInfo.exportName.orEmpty().ifBlank { "export.xlsx" }
        // Explicit task args win; otherwise they are derived from the record id only when no
        // distribution args were given.
        val resolvedTaskPrintArgs = taskPrintArgs ?: if (distributionPrintArgs == null) {
            exportInfo.id?.toString()?.let { buildTaskPrintArgs(exportType, it) }
        } else {
            null
        }
        val intent = buildIntent(activity, downloadUrl, exportInfo.previewUrl, exportName, exportType)
            .putExtra("entrySource", ENTRY_SOURCE_EXPORT)
            .putExtra("exportTaskId", exportInfo.id?.toString())
            .putExtra("showPurchase", exportInfo.isShowPurchase == true)
        if (distributionPrintArgs != null) {
            intent.putExtra("distributionType", distributionPrintArgs.exportWayType)
            intent.putStringArrayListExtra(
                "selectIdList",
                ArrayList(distributionPrintArgs.selectIdList)
            )
            intent.putExtra("storeId", distributionPrintArgs.storeId)
        }
        // May replace the exportTaskId set above with the one in explicit task args.
        applyTaskPrintArgs(intent, resolvedTaskPrintArgs)
        activity.startActivity(intent)
    }

    private fun buildIntent(
        activity: BaseActivity,
        downloadUrl: String,
        previewUrl: String?,
        exportName: String,
        exportType: Int?
    ): Intent {
        return Intent(activity, ExportPreviewActivity::class.java)
            .putExtra("downloadUrl", downloadUrl)
            .putExtra("previewUrl", previewUrl)
            .putExtra("exportName", exportName)
            .apply {
                // A null type leaves the key absent rather than storing null.
                exportType?.let { putExtra("exportType", it) }
            }
    }

    private fun applyTaskPrintExtras(intent: Intent, exportType: Int?, exportTaskId: String?) {
        if (exportType == null) return
        // A blank id such as "" skips the task extras.
        if (exportTaskId.isNullOrBlank()) return
        applyTaskPrintArgs(intent, buildTaskPrintArgs(exportType, exportTaskId))
    }

    private fun applyDistributionPrintExtras(intent: Intent, exportType: Int?, exportParam: String?) {
        // 仅 exportType 56 携带分销打印参数
        if (exportType != ExportType.DISTRIBUTION) return
        // Nothing is added when exportParam cannot be parsed into distribution args.
        val args = ExportParamParser.parseDistributionPrintArgs(exportParam) ?: return
        intent.putExtra("distributionType", args.exportWayType)
        intent.putStringArrayListExtra(
            "selectIdList",
            ArrayList(args.selectIdList)
        )
        intent.putExtra("storeId", args.storeId)
    }

    private fun applyTaskPrintArgs(intent: Intent, args: ExportPreviewPrintArgs.TaskPrintArgs?) {
        if (args == null) return
        intent.putExtra("exportTaskId", args.exportTaskId)
        intent.putExtra("printBillType", args.billType)
        intent.putExtra("storeId", args.storeId)
    }

    private fun buildTaskPrintArgs(exportType: Int, exportTaskId: String): ExportPreviewPrintArgs.TaskPrintArgs? {
        // Returns null for types without a bill mapping; for example, ExportType.SALES_ORDER gives
        // billType 42.
        val billType = ExportPrintBillType.resolve(exportType) ?: return null
        return ExportPreviewPrintArgs.TaskPrintArgs(
            exportTaskId = exportTaskId,
            billType = billType,
            storeId = MUserManager.getShopId()
        )
    }

}
