/*
 * Holds one system parameter as a data class, so equality and copy use all nine fields, with rule
 * values and a returnable-quantity setting nested.
 */
package com.talderia.simple_order.data

import java.util.ArrayList

data class SystemParamsBean(
     var id: String? = null,
     var sdescribe: String? = null,
     var sname: String? = null,
     var skey: String? = null,
     var gmtModified: String? = null,
     var editor: String? = null,
     var editorId: String? = null,
     var ruleValues: ArrayList<ParamsValue>? = null,
     var moreThanReturnableQuantityDTO: OrderReturnEnableBean? = null
)
