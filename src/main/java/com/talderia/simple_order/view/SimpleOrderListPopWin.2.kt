package com.talderia.simple_order.view

import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils

private const val BILLING_GOODS_SEARCH_MAX_SIZE = 200
/**
 * Computed once when this file's top-level properties first load, so the application context must
 * already exist; 220 dp in pixels.
 */
val popupMaxTotalHeightPx = UIUtils.dip2px(GlobalApplication.getContext(), 220f)

/**
 * 备注 1
 */
const val order_remark_type = 1

const val order_action_type = 101

/**
 * 下单 102
 */
const val order_place_order = 102
