/*
 * Copies the export record fields the download list needs into a list item of type 2. It derives
 * the status, title and share file name from them.
 */
package com.talderia.simple_order.my

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.talderia.simple_order.data.ExportRecordBean

/** 下载中心的导出记录状态 */
enum class DownloadRecordStatus { EXPORTING, SUCCESS, FAILED }

/**
 * 下载中心的一条导出记录（列表项类型 2），showDivider 为同一日期下非最后一条。
 */
class DownloadRecordBean(record: ExportRecordBean, val showDivider: Boolean) : MultiItemEntity {
    val id: String? = record.id?.toString()
    private val status: Int? = record.status
    val exportName: String? = record.exportName
    val exportUrl: String? = record.exportUrl
    val previewUrl: String? = record.previewUrl
    val exportType: Int? = record.exportType
    val exportParam: String? = record.exportParam
    val isShowPurchase: Boolean? = record.isShowPurchase

    override fun getItemType(): Int = 2

    /** 1：导出完成；2：导出失败；其余（0 或为空）导出中 */
    fun uiStatus(): DownloadRecordStatus = when (status) {
        1 -> DownloadRecordStatus.SUCCESS
        2 -> DownloadRecordStatus.FAILED
        else -> DownloadRecordStatus.EXPORTING
    }

    fun displayTitle(): String = exportName.orEmpty().ifBlank { "导出文件" }

    /** 保存/分享用的文件名：导出名，缺扩展名时补上下载地址的扩展名 */
    fun shareFileName(): String {
        // Drops the URL's query, takes its last path segment and the text after that segment's
        // last dot ("" if none). For example report.xlsx?sig=1 gives "xlsx". Name "Sales" becomes
        // "Sales.xlsx", while "Sales.XLSX" stays as it is because the ending check ignores case.
        val ext = exportUrl.orEmpty().substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
        val name = exportName.orEmpty().ifBlank { "export" }
        return if (ext.isEmpty() || name.endsWith(".$ext", true)) name else "$name.$ext"
    }
}
