/*
 * Column getters for supplier statement print tables. Each object is a stateless singleton
 * function that returns one String field of a row, or null when the row has none. There are three
 * sets: batch statement orders (SupplierBillOrder), detail lines (SupplierBillDetail) and payments
 * (SupplierBillPay). Because they hold no state, one instance serves every table and row.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.talderia.core.data.SupplierBillDetail
import com.talderia.core.data.SupplierBillOrder
import com.talderia.core.data.SupplierBillPay

/**
 * 供应商对账单打印表格各列取值，用于按最长内容计算列宽
 */
internal object PurchaseBatchDate : (SupplierBillOrder) -> String? {
    /**
     * Dates are printed as the server sends gmtCreate; nothing is formatted here.
     */
    override fun invoke(row: SupplierBillOrder) = row.gmtCreate
}

internal object PurchaseBatchOrderNo : (SupplierBillOrder) -> String? {
    override fun invoke(row: SupplierBillOrder) = row.orderNo
}

internal object PurchaseBatchNum : (SupplierBillOrder) -> String? {
    /**
     * The quantity column of a batch row reads finalNum.
     */
    override fun invoke(row: SupplierBillOrder) = row.finalNum
}

internal object PurchaseBatchGoodsAmount : (SupplierBillOrder) -> String? {
    override fun invoke(row: SupplierBillOrder) = row.goodsAmount
}

internal object PurchaseBatchCancelAmount : (SupplierBillOrder) -> String? {
    override fun invoke(row: SupplierBillOrder) = row.cancelAmount
}

internal object PurchaseBatchPaidAmount : (SupplierBillOrder) -> String? {
    override fun invoke(row: SupplierBillOrder) = row.paidAmount
}

internal object PurchaseBatchUnclearAmount : (SupplierBillOrder) -> String? {
    /**
     * The last batch column; it reads unclearAmount as a string with no arithmetic.
     */
    override fun invoke(row: SupplierBillOrder) = row.unclearAmount
}

/**
 * Getters for detail-line columns start here.
 */
internal object PurchaseDetailDate : (SupplierBillDetail) -> String? {
    override fun invoke(row: SupplierBillDetail) = row.gmtCreate
}

internal object PurchaseDetailOrderNo : (SupplierBillDetail) -> String? {
    override fun invoke(row: SupplierBillDetail) = row.orderNo
}

internal object PurchaseDetailGoods : (SupplierBillDetail) -> String? {
    override fun invoke(row: SupplierBillDetail) = row.goodsName
}

internal object PurchaseDetailNum : (SupplierBillDetail) -> String? {
    override fun invoke(row: SupplierBillDetail) = row.num
}

internal object PurchaseDetailPrice : (SupplierBillDetail) -> String? {
    override fun invoke(row: SupplierBillDetail) = row.unitPrice
}

internal object PurchaseDetailSubtotal : (SupplierBillDetail) -> String? {
    /**
     * The subtotal is transMoney as sent; it is not computed from price and quantity.
     */
    override fun invoke(row: SupplierBillDetail) = row.transMoney
}

/**
 * Getters for payment-row columns start here.
 */
internal object PayDate : (SupplierBillPay) -> String? {
    override fun invoke(row: SupplierBillPay) = row.gmtCreate
}

internal object PayOrderNo : (SupplierBillPay) -> String? {
    override fun invoke(row: SupplierBillPay) = row.orderNo
}

internal object PayAmount : (SupplierBillPay) -> String? {
    override fun invoke(row: SupplierBillPay) = row.paidAmount
}

internal object PayWay : (SupplierBillPay) -> String? {
    /**
     * settleWayNames is printed as one string, with whatever separators it already contains.
     */
    override fun invoke(row: SupplierBillPay) = row.settleWayNames
}
