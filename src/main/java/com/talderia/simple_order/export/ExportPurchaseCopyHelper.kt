/*
 * Turns an export record into a new purchase order. showConfirm rejects a blank id and asks for
 * confirmation, and copyToPurchase fetches the record's goods from the server. A non-empty answer
 * sends the app back to the main screen and publishes the goods as a pending order clone. The
 * caller supplies its activity, RxManager and lifecycle scope, so the request and loading dialog
 * are tied to that screen.
 */
package com.talderia.simple_order.export

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.talderia.simple_order.order.publishPendingTakeOrderClone
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

/**
 * 导出记录「采购」：确认后取导出单据的商品，作为新采购单带回主页下单。
 */
object ExportPurchaseCopyHelper {

    /** 导出记录允许采购且有开采购单权限 */
    fun canPurchase(isShowPurchase: Boolean?): Boolean =
        isShowPurchase == true && MpsUtils.hasPermissionCheck("appPurchase_600001")

    /**
     * Null, empty and blank ids stop here with a toast, so copyToPurchase always receives a
     * non-blank id.
     */
    fun showConfirm(
        activity: BaseActivity,
        rxManager: RxManager,
        scopeProvider: LifecycleScopeProvider<*>,
        exportId: String?,
    ) {
        if (exportId.isNullOrBlank()) {
            ToastUtils.showToast("记录无效")
            return
        }
        PSMsgDialog(activity)
            .setMsg("按导出单据的商品生成采购单？")
            .setBtnOkListener_2 { copyToPurchase(activity, rxManager, scopeProvider, exportId) }
            .show()
    }

    private fun copyToPurchase(
        activity: BaseActivity,
        rxManager: RxManager,
        scopeProvider: LifecycleScopeProvider<*>,
        exportId: String,
    ) {
        activity.showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.copyPurchaseByExport(exportId)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    activity.hideLoadingDialog()
                    // A null or empty list ends with a toast, with no navigation and nothing
                    // published.
                    val products = it.data
                    if (products.isNullOrEmpty()) {
                        ToastUtils.showToast("暂无可采购的商品")
                        return@subscribe
                    }
                    JumpUtil.backToMain(true)
                    // The clone holds only the fetched goods, copied into a new ArrayList as
                    // orderDetailList; every other SimpleOrderBean field keeps its default.
                    publishPendingTakeOrderClone(
                        EventSimpleOrderClone(SimpleOrderBean(orderDetailList = ArrayList(products)), 2),
                        "ExportPurchaseCopyHelper"
                    )
                }, {
                    activity.hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }
}
