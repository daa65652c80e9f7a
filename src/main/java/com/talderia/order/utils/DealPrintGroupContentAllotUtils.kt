package com.talderia.order.utils

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.talderia.core.data.PrintContentData
import com.talderia.core.data.PrintTitleData

/**
 * Splits the print content items of an allot (transfer between stores, bill type 5) into titled
 * sections for a grouped list: goods, then the rest. An allot has no client, supplier or money.
 */
class DealPrintGroupContentAllotUtils {

    private val goodsInfoList = DealPrintGroupContentDataUtils().goodsInfoList

    /** A section's title is added only when the section has items. */
    fun dealData(billType: Int, listData: ArrayList<PrintContentData>?): ArrayList<MultiItemEntity> {
        val (goods, other) = listData.orEmpty().partition { it.name in goodsInfoList }
        val result = arrayListOf<MultiItemEntity>()
        if (goods.isNotEmpty()) {
            result.add(PrintTitleData("商品信息"))
            result.addAll(goods)
        }
        if (other.isNotEmpty()) {
            result.add(PrintTitleData("其他信息"))
            result.addAll(other)
        }
        return result
    }
}
