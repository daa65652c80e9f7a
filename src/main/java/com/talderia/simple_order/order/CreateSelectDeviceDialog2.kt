/*
 * Fetches the device list for the current store and bill type through getYunCustomDeviceList and
 * fills the ChoseYunPrinterListDialog held in the shared ObjectRef, with a loading indicator
 * around the request.
 */
package com.talderia.simple_order.order

import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.simple_order.MyRetrofit
import com.uber.autodispose.AutoDispose
import kotlin.jvm.internal.Ref

internal class CreateSelectDeviceDialog2(
    private val choseYunPrinterListDialog: Ref.ObjectRef<ChoseYunPrinterListDialog?>,
    private val activity: PrintPreviewActivity,
) : Function0<Unit> {

    override fun invoke() {
        // The dialog is read from the Ref when invoked, so a null element only skips startLoad;
        // the request still runs.
        val dialog = choseYunPrinterListDialog.element
        dialog?.startLoad()
        activity.rxManager.subscribe(
            MyRetrofit.create.getYunCustomDeviceList(hashMapOf<String,Any>().apply {
                this["storeId"] = activity.currentStoreId()
                this["billType"] = activity.billTypeInt
            }).compose(RxSchedulers.compose()).`as`(
                AutoDispose.autoDisposable(
                    activity.scopeProvider,
                ),
            ).subscribe({
                val bean = choseYunPrinterListDialog.element
                bean?.endLoad()
                // The list is stored on the activity first, and the dialog is then filled from
                // that stored value.
                activity.yunPrintDeviceList = it
                choseYunPrinterListDialog.element?.setListData(activity.yunPrintDeviceList)
            }, {
                val dialog = choseYunPrinterListDialog.element
                dialog?.endLoad()
                ToastUtils.showToast(it.message)
            }),
        )
    }
}
