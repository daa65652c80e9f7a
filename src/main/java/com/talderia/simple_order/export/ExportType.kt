package com.talderia.simple_order.export

/**
 * 导出发起类型常量
 */
object ExportType {
    /** 销售开单 */
    const val SALES_ORDER = 51
    /** 进货开单 */
    const val PURCHASE_ORDER = 52
    /** 客户账单 */
    const val CUSTOMER_BILL = 53
    /** 供应商账单 */
    const val SUPPLIER_BILL = 54
    /** 商品 */
    const val GOODS = 57
    /** 配货 */
    const val DISTRIBUTION = 56
}
