/*
 * Prints the recharge record once the store template has loaded, and shows a toast with the error
 * message on failure.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.RechargeHistory

/**
 * 取到门店打印模板后打印充值单
 */
internal class PrintCallback(private val history: RechargeHistory) : PrintByShop.Finish {
    override fun finish() {
        PrintRechargeUtils.printRechargeBean(history)
    }

    override fun error(msg: String) {
        ToastUtils.showToast(msg)
    }
}
