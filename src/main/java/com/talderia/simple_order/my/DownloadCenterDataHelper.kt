/*
 * Builds the download list from export records. Records are grouped by the first 10 characters of
 * gmtCreate, with days in first-seen order. Each group gets a title, and every record except the
 * last of its day gets a divider. A null gmtCreate groups under an empty title.
 */
package com.talderia.simple_order.my

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.talderia.simple_order.data.ExportRecordBean
import com.talderia.simple_order.data.TimeTitle

/**
 * 下载中心列表：记录按导出日期分组（保持原顺序），每组前加日期标题。
 */
object DownloadCenterDataHelper {

    fun buildGroupedList(records: List<ExportRecordBean>): MutableList<MultiItemEntity> {
        val list = mutableListOf<MultiItemEntity>()
        records.groupBy { it.gmtCreate.orEmpty().take(10) }.forEach { (day, group) ->
            list.add(TimeTitle(day))
            group.forEachIndexed { index, record -> list.add(DownloadRecordBean(record, index < group.size - 1)) }
        }
        return list
    }
}
