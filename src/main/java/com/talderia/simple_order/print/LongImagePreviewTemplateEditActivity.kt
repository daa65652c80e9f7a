package com.talderia.simple_order.print

/**
 * Bill style type codes for sales, purchase and distribution templates.
 */
private const val BILL_STYLE_TYPE_SALES = 1
private const val BILL_STYLE_TYPE_PURCHASE = 3
private const val BILL_STYLE_TYPE_DISTRIBUTION = 37
private const val SHARE_CHOOSE_TEMPLATE_ID = "0"
