/*
 * Event holding a person type, an optional customer or supplier id, and optionally the selected
 * orders.
 */
package com.talderia.simple_order.data

import com.talderia.core.data.HxOrderBean

import java.util.ArrayList

data class HxOrderSelectionChangeEvent(
    val personType: Int,
    val customerId:String? = null,
    val supplierId:String? = null,
    val selectedList: ArrayList<HxOrderBean>? = null
)
