/*
 * Holds two nullable integer settings, customerBill and supplierBill.
 */
package com.talderia.simple_order.systemparams

class ShowBillSettingBean(
    var customerBill: Int?,
    var supplierBill: Int?
)
