/*
 * Mutable rule-parameter holder where every field is nullable except selected, which starts false.
 */
package com.talderia.simple_order.data

import com.talderia.core.data.CancelLimitDTO

data class ParamsValue(
		var cancelLimitDTO: CancelLimitDTO? = null,
		var sdesc: String? = null,
		var ruleValueId: String? = null,
		var ruleValue: String? = null,
		var svalue: String? = null,
		var selected: Boolean = false)
