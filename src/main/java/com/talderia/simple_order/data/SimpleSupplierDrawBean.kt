/*
 * Holds a supplier's period balance, payment and purchase statistics as nullable strings, and is
 * Parcelable so it can be put in a Bundle or Intent.
 */
package com.talderia.simple_order.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SimpleSupplierDrawBean(
        var initBalance: String? = null,//起始金额
        var balanceTotal: String? = null,//期间累计应付
        var writeOffPayment: String? = null,//已付款
        var endBalance: String? = null,//期间结余金额
        var purchaseAmount: String? = null,//采购金额
        var purchaseCount: String? = null,//采购次数
        var purchaseFrequency: String? = null,//采购频次
        var goodsKinds: String? = null//采购品种数
) : Parcelable
