/*
 * Two immutable value holders: one holds a distribution selection for a store, the other an export
 * task id with its bill type.
 */
package com.talderia.simple_order.export

/**
 * 打印入参集中封装，供 launcher 与打印 helper 共用。
 */
object ExportPreviewPrintArgs {
    data class DistributionPrintArgs(
        val exportWayType: Int,
        val selectIdList: List<String>,
        val storeId: String?
    )

    data class TaskPrintArgs(
        val exportTaskId: String,
        val billType: Int,
        val storeId: String?
    )
}
