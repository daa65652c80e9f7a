/*
 * Maps four export types to print bill codes; any other type has no code and cannot print.
 */
package com.talderia.simple_order.export

/**
 * 统一维护 exportType -> 打印 billType 的映射。
 */
object ExportPrintBillType {
    const val SALES_ORDER_FLOW = 42
    const val PURCHASE_ORDER_FLOW = 43
    const val CUSTOMER_BILL = 40
    const val SUPPLIER_BILL = 41

    fun resolve(exportType: Int): Int? = when (exportType) {
        ExportType.SALES_ORDER -> SALES_ORDER_FLOW
        ExportType.PURCHASE_ORDER -> PURCHASE_ORDER_FLOW
        ExportType.CUSTOMER_BILL -> CUSTOMER_BILL
        ExportType.SUPPLIER_BILL -> SUPPLIER_BILL
        else -> null
    }

    /**
     * True exactly for the four mapped export types, so callers can hide printing for the rest.
     */
    fun supportsPrint(exportType: Int): Boolean = resolve(exportType) != null
}
