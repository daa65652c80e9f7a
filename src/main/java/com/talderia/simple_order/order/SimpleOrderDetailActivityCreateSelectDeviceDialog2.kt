/*
 * When invoked, loads the cloud custom printer list for a ChoseYunPrinterListDialog. It shows the
 * dialog's loading state and asks getYunCustomDeviceList for the activity's store, with bill type
 * 3 for purchase and 1 otherwise. It then stores the result in activity.yunPrintDeviceList and
 * feeds that list to the dialog. The dialog is held in a Ref.ObjectRef, so it can be assigned
 * after this function object exists; while element is null, the dialog calls are skipped.
 */
package com.talderia.simple_order.order

import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.simple_order.MyRetrofit
import com.uber.autodispose.AutoDispose

import kotlin.jvm.internal.Ref

internal class SimpleOrderDetailActivityCreateSelectDeviceDialog2(
    private val choseYunPrinterListDialog: Ref.ObjectRef<ChoseYunPrinterListDialog?>,
    private val activity: SimpleOrderDetailActivity<*>
) : () -> Unit {
    override fun invoke() {
        choseYunPrinterListDialog.element?.startLoad();
        val map = hashMapOf<String, Any?>()
        /*门店id*/
        map["storeId"] = activity.orderDetail?.storeId
        if(activity.personType == 2){
            map["billType"] = 3
        }else{
            map["billType"] = 1
        }
        activity.rxManager.subscribe(MyRetrofit.create.getYunCustomDeviceList(map)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(activity.scopeProvider))
            .subscribe({
                choseYunPrinterListDialog.element?.endLoad();
                activity.yunPrintDeviceList = it;
                choseYunPrinterListDialog.element?.setListData(activity.yunPrintDeviceList)
            }, {
                choseYunPrinterListDialog.element?.endLoad();
                ToastUtils.showToast(it.message)
            }))
    }
}
