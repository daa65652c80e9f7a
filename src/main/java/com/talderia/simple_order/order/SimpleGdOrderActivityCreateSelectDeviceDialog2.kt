/*
 * Fetches the cloud printer devices for one order's store and the activity's resolved bill type.
 * It then fills a printer-choice dialog that is reached through a shared reference, which may
 * still hold null.
 */
package com.talderia.simple_order.order

import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunPrintData
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.simple_order.MyRetrofit
import com.uber.autodispose.AutoDispose
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

internal class SimpleGdOrderActivityCreateSelectDeviceDialog2(
    private val choseYunPrinterListDialog: Ref.ObjectRef<ChoseYunPrinterListDialog?>,
    private val orderDetail: SimpleOrderBean?,
    private val activity: SimpleGdOrderActivity
) :
    () -> Unit {
    override fun invoke() {
        // Loading starts before the request and ends in both the success and the error handler, so
        // either outcome clears the indicator.
        choseYunPrinterListDialog.element?.startLoad()
        val map1 = hashMapOf<String, Any?>()
        map1["storeId"] = orderDetail?.storeId
        map1["billType"] = activity.resolveBillType()
        // The request is bound to the activity's scope provider through AutoDispose and is also
        // registered with its rxManager.
        activity.rxManager.subscribe(
            MyRetrofit.create.getYunCustomDeviceList(map1)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(activity.scopeProvider))
                .subscribe(Consumer { list: List<YunPrintData> ->
                    choseYunPrinterListDialog.element?.endLoad()
                    activity.yunPrintDeviceList = list
                    choseYunPrinterListDialog.element?.setListData(activity.yunPrintDeviceList)
                }) { e: Throwable ->
                    choseYunPrinterListDialog.element?.endLoad()
                    // On failure the dialog keeps whatever list it had, and only the error message
                    // is shown.
                    ToastUtils.showToast(e.message)
                })
    }

}
