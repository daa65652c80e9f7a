/*
 * Mutable data holder for one account: id, enabled flag, name, remaining days, selection state.
 */
package com.talderia.simple_order.my.entity

data class UnexpiredPaidAccountEntity(
    var id: String? = null, //账户ID
    var isEnable: Boolean? = null,  //是否启用
    var realName: String? = null, //快店通账号真实姓名/手机号
    var remainingDays: Int? = null, //账户过期剩余天数
    var isSelected: Boolean? = false
)
