package com.talderia.simple_order.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 客户铺货页面
 */
 @Parcelize
 data class SimpleCustomerDrawBean(
    var clearAmounts: String? = null,
  //   兑现合计
    var initBalance: String? = null,
  //   期初欠款
    var balanceTotal: String? = null,
  //   合计欠款
    var writeOffPayment: String? = null,
  //   核销货款
    var endBalance: String? = null,
  //    期末欠款
    var goodsNum: String? = null,
  //   商品数量
    var refundAmounts: String? = null,
  //     退货金额
    var refundNums: String? = null,
  //    退货数量
    var refundRate: String? = null,
    var saleNum: String? = null,
    var tradingTimes: String? = null,
    var tradingVolume: String? = null

) : Parcelable
