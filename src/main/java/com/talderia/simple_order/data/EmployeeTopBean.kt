/*
 * Holds one employee's sales figures as mutable, nullable strings that default to null.
 */
package com.talderia.simple_order.data

class EmployeeTopBean(
    var employeeHeadImg: String? = null,
    var employeeId: String? = null,
    var employeeName: String? = null,
    var realAmount: String? = null,
    var realSaleNum: String? = null,
    var refundNum: String? = null,
    var saleNum: String? = null,
)
