/*
 * Holds the data for one row of a multi-type list adapter. The row's view type comes from the type
 * field. Every other field is nullable, so a row only sets the values that apply to it.
 */
package com.talderia.simple_order.order

import com.chad.library.adapter.base.entity.MultiItemEntity

internal data class SimpleDistributionDetailAdapterData(

    var type: Int,

    var outboundStatus: String? = null,

    var picUrl: String? = null,
    var goodsName: String? = null,
    var specName: String? = null,
    var unitName: String? = null,
    var num: String? = null,

    var baseUnitName: String? = null,//	基本单位
    var baseNum: String? = null,//	基本单位数量
    var assistUnitName: String? = null,//	副单位
    var assistUnitNum: String? = null,//	副单位数量
    var goodsNum: String? = null,//	数量
    var saleNum: String? = null,//	规格单位数量
    var refundNum: String? = null,

    var printTimes: Int? = null,//	订单打印次数
    var deliveryPrintTimes: Int? = null,//	配送单打印次数

    var shareCount: Int? = null,//	订单分享次数

    var gmtCreate: String? = null,//	创建时间
    var deliveryTime: String? = null,//	送达时间

    var deliveryEmployeeName: String? = null,//	送货操作人姓名

    var outboundTime: String? = null,//	出库时间

    var outboundEmployeeName: String? = null,//	出库操作人姓名

    var orderNo: String? = null,//	订单号

    var creatorName: String? = null, //	下单人

) : MultiItemEntity {

    companion object {

        /**
         * Intended value of type for a goods row.
         */
        const val ITEM_TYPE_GOODS = 1

        /**
         * Intended value of type for a footer row.
         */
        const val ITEM_TYPE_FOOTER = 2

    }

    /**
     * Reads the mutable type field, so changing type after construction changes the view type this
     * row reports.
     */
    override fun getItemType(): Int = this.type

}
