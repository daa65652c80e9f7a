package com.talderia.simple_order.data

//门店收支信息
class StorePaymentInfoBean(
    var inTotal: String? = null,
    var outTotal: String? = null
)
