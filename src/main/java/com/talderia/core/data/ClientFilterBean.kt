package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 客户筛选类，用来筛选客户
 */
@Parcelize
data class ClientFilterBean(
        var balance: Double? = 0.0,
        var customerTypeId: String? = "", //客户类型
        var customerTypeName: String? = "",
        var cycle: String? = "",//送货频次
        var debt: Double? = 0.0,//应收货款
        var id: String? = "",
        var lastDeliveryTime: String? = "",//最后送货时间
        var name: String? = "",//客户名称
        var phone: String? = "", //联系电话
        var saleNum: String? = "", //日均销量
        var integralTotal: String? = "",  //总积分
        var lostCustomerTag: Boolean? = null, //是否流失客户
        var amount: String? = null,  //账户余额
        var wxIsBind: Int? = null,   //是否绑定微信
        var cumulativePickAmount: String? = null,  //代提金额
        var latelyBuyTime: String? = null,  //最后一次购买时间
        var unCollectDays: String? =null, //	未回收天数
        var isEnable: Boolean? = null,   //是否启用
        var labels: List<Label>? = null,  //标签
        var isChecked: Boolean? = null,//是否选中
        var memberTypeStyle:Int? = null,
        var childCustomerList: ArrayList<ClientFilterBean>? = null,
        var childNum: Int? = null,
        var totalAmount:String? = null,
        var parentCustomerId:String? = null,
        var isShowMore:Boolean? = null
) : Parcelable
