/*
 * Hands the bill and its type to PrintBillDataUtils.printBillBean once the template has loaded; an
 * error shows a toast.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.utils.utils.ToastUtils

/**
 * 取到门店打印模板后打印单据
 */
internal class StorePrintTemplateFinish<T>(
    private val billData: T,
    private val type: Int,
) : PrintByShop.Finish {
    override fun finish() {
        PrintBillDataUtils.printBillBean(billData, type)
    }

    override fun error(msg: String) {
        ToastUtils.showToast(msg)
    }
}
