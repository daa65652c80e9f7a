/*
 * Fetches the cloud print devices for a batch print and fills the printer choice dialog with them.
 * The dialog is reached through a Ref that is read when each callback runs. startLoad and endLoad
 * bracket the request whether it succeeds or fails. The returned list is kept on the fragment. The
 * subscription is bound to the fragment's scope provider and registered with its rxManager.
 */
package com.talderia.simple_order.order

import cn.synerel.dw.bluetoothprinterlib.PrintCountHelper
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.data.YunPrintData
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.simple_order.MyRetrofit
import com.uber.autodispose.AutoDispose
import kotlin.jvm.internal.Ref

/**
 * 批量打印选择云打印设备弹窗加载
 */
internal class SelectDeviceForBatchLoader(
    private val choseYunPrinterListDialog: Ref.ObjectRef<ChoseYunPrinterListDialog?>,
    private val ordersWithBills: List<SimpleDistributionBean>,
    private val fragment: SimpleDistributionListFragment
) : () -> Unit {
    override fun invoke() {
        choseYunPrinterListDialog.element?.startLoad()
        val map = HashMap<String, Any?>()
        // Only the first order's store is queried, so devices for other stores in the batch are
        // not fetched. An empty order list sends a null storeId.
        map["storeId"] = ordersWithBills.firstOrNull()?.storeId
        map["billType"] = PrintCountHelper.BILL_TYPE_DISTRIBUTION
        fragment.rxManager.subscribe(MyRetrofit.create.getYunCustomDeviceList(map)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(fragment.scopeProvider))
            .subscribe({ t: List<YunPrintData> ->
                choseYunPrinterListDialog.element?.endLoad()
                // The list is saved on the fragment first, and the dialog is then filled from that
                // saved field.
                fragment.yunPrintDeviceList = t
                choseYunPrinterListDialog.element?.setListData(fragment.yunPrintDeviceList)
                Unit
            }) { error: Throwable ->
                choseYunPrinterListDialog.element?.endLoad()
                // On failure, the error message is shown as a toast and the dialog's list is not
                // replaced.
                ToastUtils.showToast(error.message)
            })
    }
}
