/*
 * Holds one rule entry as key, value and description strings, plus an optional
 * OrderReturnEnableBean.
 */
package com.talderia.simple_order.data

data class RuleValueBean(
    var moreThanReturnableQuantityDTO: OrderReturnEnableBean? = null,
    var ruleValue: String? = null,
    var sdesc: String? = null,
    var skey: String? = null,
    var svalue: String? = null
)
