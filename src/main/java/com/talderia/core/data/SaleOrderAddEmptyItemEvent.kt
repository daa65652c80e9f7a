package com.talderia.core.data

/**
 * 销售订单 采购订单 添加空白客户或者员工的事件
 */
class SaleOrderAddEmptyItemEvent(var personType: Int, var count: Int)
