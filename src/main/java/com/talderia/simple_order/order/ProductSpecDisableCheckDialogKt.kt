@file:JvmName("ProductSpecDisableCheckDialogKt")

package com.talderia.simple_order.order

/** 标记：setText触发的回调需跳过搜索 */
const val DISABLED_SKU_DIALOG_SKIP_SEARCH_TAG = "disabled_sku_dialog_skip_search"
