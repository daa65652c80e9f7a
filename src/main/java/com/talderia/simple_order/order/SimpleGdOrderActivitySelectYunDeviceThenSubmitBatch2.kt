/*
 * Loads cloud printer devices for a batch print and fills the printer-choice dialog held in a
 * shared reference that may still be null. The store comes from the first selected order, falling
 * back to the activity's store, and the bill type is the activity's batch bill type. Both handlers
 * end loading, and an error only shows its message.
 */
package com.talderia.simple_order.order

import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.simple_order.MyRetrofit
import com.uber.autodispose.AutoDispose
import kotlin.jvm.internal.Ref

internal class SimpleGdOrderActivitySelectYunDeviceThenSubmitBatch2(
    private val choseYunPrinterListDialog: Ref.ObjectRef<ChoseYunPrinterListDialog?>,
    private val orders: List<SimpleOrderBean>,
    private val activity: SimpleGdOrderActivity
) :
    () -> Unit {
    override fun invoke() {
        choseYunPrinterListDialog.element?.startLoad()
        val map = hashMapOf<String, Any?>()
        // If the order list is empty, or the first order has no storeId, the activity's storeId is
        // used.
        map["storeId"] = (orders.firstOrNull()?.storeId ?: activity.storeId)
        map["billType"] = activity.batchBillType
        activity.rxManager.subscribe(
            MyRetrofit.create.getYunCustomDeviceList(map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(activity.scopeProvider))
                .subscribe({ list ->
                    choseYunPrinterListDialog.element?.endLoad()
                    activity.yunPrintDeviceList = list
                    choseYunPrinterListDialog.element?.setListData(activity.yunPrintDeviceList)
                }) { e ->
                    choseYunPrinterListDialog.element?.endLoad()
                    ToastUtils.showToast(e.message)
                })
    }

}
