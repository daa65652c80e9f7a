/*
 * Deletes Excel and CSV export files (xls, xlsx, csv, matched case-insensitively) from the app's
 * external Downloads files directory. One method keeps only the newest files by modification time,
 * and the other removes every match. Both catch and log any Throwable, so callers never see a
 * failure. Both also return silently when the directory or its listing is unavailable.
 */
package com.talderia.simple_order.utils

import android.content.Context
import android.os.Environment
import android.util.Log

/**
 * 导出/分享等临时文件在应用专属目录下的保留策略，避免无限占用存储。
 */
object ExportFileRetentionHelper {

    private const val TAG = "ExportFileRetention"

    /** 保留最近的文件个数，超出则按修改时间删除更旧的 */
    private const val KEEP_RECENT_COUNT = 100

    /**
     * Extensions are compared after lowercasing, so "Report.XLSX" matches; other files in the
     * directory are never touched.
     */
    private val EXPORT_EXTENSIONS = setOf("xls", "xlsx", "csv")

    /**
     * 清理应用下载目录（getExternalFilesDir(DIRECTORY_DOWNLOADS)）中的历史导出文件，
     * 仅保留按修改时间最新的 [KEEP_RECENT_COUNT] 个 Excel/CSV 文件，其余删除。
     */
    fun pruneExportFiles(context: Context) {
        try {
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
            val files = dir.listFiles() ?: return

            val target = files
                .filter { it.isFile && it.extension.lowercase() in EXPORT_EXTENSIONS }

            // With 100 or fewer matching files nothing is deleted; with 103, sorting newest first
            // and dropping 100 deletes the 3 oldest.
            if (target.size <= KEEP_RECENT_COUNT) return

            target
                .sortedByDescending { it.lastModified() }
                .drop(KEEP_RECENT_COUNT)
                .forEach { file ->
                    val deleted = file.delete()
                    // A failed delete only logs and continues with the next file.
                    if (!deleted) {
                        Log.w(TAG, "delete failed: ${file.absolutePath}")
                    }
                }
        } catch (t: Throwable) {
            Log.e(TAG, "pruneExportFiles failed", t)
        }
    }

    /**
     * 清理应用下载目录下所有已知导出文件。
     */
    fun clearAllExportFiles(context: Context) {
        try {
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
            dir.listFiles()?.forEach { file ->
                if (!file.isFile) return@forEach
                if (file.extension.lowercase() !in EXPORT_EXTENSIONS) return@forEach
                val deleted = file.delete()
                if (!deleted) {
                    Log.w(TAG, "delete failed: ${file.absolutePath}")
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "clearAllExportFiles failed", t)
        }
    }
}
