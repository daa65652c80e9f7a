/*
 * Fills the cloud printer picker with the devices for one store and the activity's bill type. The
 * dialog is held through a Ref, so the loader can exist before the dialog is assigned, and each
 * dialog call is null-safe. The load indicator starts before the request and stops on both success
 * and failure.
 */
package com.talderia.simple_order.my

import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.service.CommonRetrofit
import com.uber.autodispose.AutoDispose

import kotlin.jvm.internal.Ref

internal class SelectDeviceLoader(
    private val dialogRef: Ref.ObjectRef<ChoseYunPrinterListDialog?>,
    private val storeId: String,
    private val activity: SimpleGoodsManageActivity<*>
) : () -> Unit
{
    override fun invoke() {
        dialogRef.element?.startLoad()
        val map = HashMap<String, Any>().apply {
            this["storeId"] = storeId
            this["billType"] = activity.billType
        }
        // The subscription is tied to the activity's scope and also registered with its rxManager.
        activity.rxManager.subscribe(
            CommonRetrofit.create
                .getYunCustomDeviceList(map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(activity.scopeProvider))
                .subscribe(
                    {
                        dialogRef.element?.endLoad()
                        dialogRef.element?.setListData(it)
                    },
                    { onDevicesLoadFailed(dialogRef, it) }
                )
        )
    }

    // Stops loading before the toast so the dialog does not stay in its loading state after an
    // error; Throwable.message may be null.
    private fun onDevicesLoadFailed(
        dialogRef: Ref.ObjectRef<ChoseYunPrinterListDialog?>,
        it: Throwable
    ) {
        dialogRef.element?.endLoad()
        ToastUtils.showToast(it.message)
    }
}
