/*
 * Asks BlueApi getByStore for a store's print template. On success the result is stored through
 * PrintSetUtils.dealPrintData before finish() runs, so finish can read the new settings; a failure
 * calls error().
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.common.http.RxSchedulers
import com.talderia.core.utils.PrintSetUtils
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

/**
 * 取门店的蓝牙打印模板（纸宽、份数、间隔、勾选的打印项），存入 [PrintSetUtils] 后回调 [Finish]
 */
object PrintByShop {

    interface Finish {
        fun finish()

        fun error(msg: String)
    }

    /** [storeId] 为空时不传，按当前门店取 */
    fun getByShop(
        scopeProvider: LifecycleScopeProvider<*>,
        billType: String,
        storeId: String?,
        printerType: String,
        finish: Finish
    ) {
        // billType and printerType are always sent.
        val map = hashMapOf<String, Any>("billType" to billType, "printerType" to printerType)
        if (!storeId.isNullOrEmpty()) map["storeId"] = storeId
        MyRetrofit.create.getByStore(map)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                PrintSetUtils.dealPrintData(mutableListOf(it))
                finish.finish()
            }, {
                // A throwable without a message becomes an empty string.
                finish.error(it.message ?: "")
            })
    }
}
