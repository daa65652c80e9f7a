/*
 * Sorts print-content items into five groups by matching each item's name against fixed label
 * lists, then flattens the groups into one list for a multi-type adapter. Each non-empty group is
 * preceded by a PrintTitleData header. Groups always come out in the order goods, client,
 * supplier, price, other, whatever the input order; within a group the input order is kept. The
 * class-level lists serve as lookup tables, and dealData's local lists of the same names shadow
 * them, so the lookups go through this.
 */
package com.talderia.order.utils

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.talderia.core.data.PrintContentData
import com.talderia.core.data.PrintTitleData

class DealPrintGroupContentDataUtils {
    val goodsInfoList = arrayListOf("序号", "补货标记", "特价标记", "赠品标记", "货号", "名称", "颜色", "颜色/尺码/数量", "颜色/尺码/发货数量", "尺码",
            "品牌", "年份", "季节", "合计数量", "数量", "发货数量", "采购价", "单位", "单价", "折扣", "成交价", "合计数量", "商品图片",
            "条码", "商品备注", "价格", "商品未发数", "退货标记", "上次拿货价", "装箱规格", "参数", "规格")
    val clientInfoList = arrayListOf("客户手机号", "客户备注", "客户地址")
    val supplierInfoList = arrayListOf("供应商地址")
    val otherInfoList = arrayListOf("备注", "电子单二维码", "店铺信息", "小白开单技术支持", "电子小票二维码", "扫码入库二维码", "订单备注", "按款分割虚线")
    val priceInfoList = arrayListOf("小计", "总额", "商品优惠", "金额大写", "欠款结余信息", "突出欠款结余", "突出合计总额", "核销信息", "结算信息")

    /**
     * Returns an empty list when listData is null or empty. The branches are tested in order, so a
     * name listed in more than one table lands in the first matching group. Any name found in no
     * table goes to the other group. Example: with billType 21, an item named "客户手机号" skips the
     * client branch, misses the price table and ends up under the other-info header.
     */
    fun dealData(billType: Int, listData: ArrayList<PrintContentData>?): ArrayList<MultiItemEntity> {
        val result = arrayListOf<MultiItemEntity>()
        val goodsInfoList = arrayListOf<PrintContentData>()
        val clientInfoList = arrayListOf<PrintContentData>()
        val supplierInfoList = arrayListOf<PrintContentData>()
        val priceInfoList = arrayListOf<PrintContentData>()
        val otherInfoList = arrayListOf<PrintContentData>()
        // Bill type 21 has no client or supplier group
        listData?.forEach {
            if (it.name in this.goodsInfoList) {
                goodsInfoList.add(it)
            } else if (billType != 21 && it.name in this.clientInfoList) {
                clientInfoList.add(it)
            } else if (billType != 21 && it.name in  this.supplierInfoList) {
                supplierInfoList.add(it)
            } else if (it.name in  this.priceInfoList) {
                priceInfoList.add(it)
            } else {
                otherInfoList.add(it)
            }
        }
        // A group with no items emits no header, so every title in the result is followed by at
        // least one item.
        if (goodsInfoList.isNotEmpty()) {
            result.add(PrintTitleData("商品信息"))
            result.addAll(goodsInfoList)
        }
        if (clientInfoList.isNotEmpty()) {
            result.add(PrintTitleData("客户信息"))
            result.addAll(clientInfoList)
        }
        if (supplierInfoList.isNotEmpty()) {
            result.add(PrintTitleData("供应商信息"))
            result.addAll(supplierInfoList)
        }
        if (priceInfoList.isNotEmpty()) {
            result.add(PrintTitleData("财务信息"))
            result.addAll(priceInfoList)
        }
        if (otherInfoList.isNotEmpty()) {
            result.add(PrintTitleData("其他信息"))
            result.addAll(otherInfoList)
        }
        return result
    }
}
