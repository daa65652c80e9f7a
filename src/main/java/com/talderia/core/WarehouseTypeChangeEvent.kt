package com.talderia.core

/**
 * @description 仓库管理类型切换

 */
data class WarehouseTypeChangeEvent(var fromReturn: Boolean = false)
