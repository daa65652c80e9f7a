package com.talderia.simple_order.data

/**
 * 可退货数据
 */
data class OrderReturnEnableBean(
    var refundableValidDate: String? = null,//可退货近效期(天)
    var saleDateJudge: Int? = null,  //使用近效期退货的判定方式 0：出库日期 1：采购入库日期
    var exceedRefundableDate: Int? = null,  //超期可退货 0：不可退 1：可退
    var exceedRefundableNum: Int? = null,    //近效期可退货 0：不可退 1：可退
)
