/*
 * Pairs an optional CustBean with an integer type, which default to null and zero.
 */
package com.talderia.simple_order.data

import com.talderia.core.data.CustBean

class RefreshCustomerDataEvent(
    var data: CustBean? = null,
    var type: Int = 0
)
