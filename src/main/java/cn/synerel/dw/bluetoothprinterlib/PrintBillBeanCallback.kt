/*
 * A function of a Boolean that ignores the flag and passes the bill to the PrintBillDataUtils
 * final-print method chosen by its runtime type.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.talderia.core.data.BillData
import com.talderia.core.data.SupplierBillBatchData
import com.talderia.core.data.SupplierBillData

/**
 * 打印机检查之后按单据种类打印：客户对账单、供应商进货对账单（批量）、供应商进货对账单
 */
internal class PrintBillBeanCallback<T>(
    private val billData: T,
    private val type: Int,
) : Function1<Boolean, Unit> {
    override fun invoke(isConnect: Boolean) {
        // Any other type prints nothing; type is passed on only for BillData.
        when (billData) {
            is BillData -> PrintBillDataUtils.printBeanFinal(billData, type)
            is SupplierBillBatchData -> PrintBillDataUtils.printSupplierBatchFinal(billData)
            is SupplierBillData -> PrintBillDataUtils.printSupplierBeanFinal(billData)
        }
    }
}
