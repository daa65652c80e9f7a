package com.talderia.core.data

data class GiftCouponRuleSettingBean(
    var couponInfoId: String? = null,
    var couponInfoNum: Int? = null,
    var couponName: String? = null
)
