package com.talderia.simple_order.data

//对账汇总
class CustomerAccountTotalBean(var customerNum: String? = null, var balanceTotal: String? = null, var amountTotal: String? = null)
