/*
 * Mutable holder for a contact's header values (name, phone, status, opening and current amounts,
 * mostly as strings), used as an AdapterData item.
 */
package com.talderia.simple_order.come_and_go

class HeaderAdapterData(// 姓名/手机号
        var name: String? = null, var phone: String? = null,// 状态
        var isEnabled: String? = null,// 期初应收账款
        var initialDebtAmount: String? = null,// 期初预收账款
        var initialBalanceAmount: String? = null,// 期初金额是否禁止编辑
        var initialAmountEditDisabled: Boolean? = false,// 欠款金额
        var debtAmount: String? = null,// 客户预存款/供应商预收账款
        var balanceAmount: String? = null) : AdapterData() {
}
