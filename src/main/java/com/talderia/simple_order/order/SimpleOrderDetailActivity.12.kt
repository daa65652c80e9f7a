package com.talderia.simple_order.order

import android.view.View
import cn.synerel.dw.bluetoothprinterlib.PrintCountHelper
import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.HxOrderBean
import com.talderia.core.data.OrderPicRefreshEvent
import com.talderia.core.data.ShareBillChangedEvent
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.data.EditSimpleOrderFinishEvent
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SimpleOrderDetailActivity<T> : BaseActivity(), View.OnClickListener {

    var orderDetail: SimpleOrderBean? = null

    private var orderId: String? = null
    private var isLazyRefresh: Boolean = false

    var personType: Int = 1  //1 客户   2供应商

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOrderResetEvent(event: EditSimpleOrderFinishEvent) {
        notifyH5RefreshIfNeeded()
        // A lazy event only sets isLazyRefresh instead of reloading now; the H5 notice above is
        // sent in both cases.
        if (event.isLazy) {
            this.isLazyRefresh = true
        } else {
            requestData(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOrderPicRefreshEvent(event: OrderPicRefreshEvent) {
        // Images are applied when the shown order has no id yet or the event targets this order;
        // events for other orders are ignored.
        if (orderDetail?.id.isNullOrEmpty() || orderDetail?.id == event.orderId) {
            orderDetail?.orderImageLinkDTOList = event.orderImageLinkDTOList
            initPicAdapter()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareBillChanged(event: ShareBillChangedEvent) {
        val type = if (personType == 2) {
            3
        } else {
            1
        }

        // Reload only when the changed shared bill has this page's bill type (3 for supplier, 1
        // for customer) and the same id.
        if (event.billType == type && event.id == orderDetail?.id) {
            requestData(true)
        }

    }

    private fun printByLocalAgent() {
        LocalPrintHelper.print(
            mContext, scopeProvider, rxManager, orderId, orderDetail?.storeId,
            orderDetail?.tenantId, getPrintBillType(), listener = object : PrintMultipleListener {
                override fun showLoading() {
                    showLoadingDialog()
                }

                override fun hideLoading() {
                    hideLoadingDialog()
                }

                override fun printBluetoothAfter() {
                }

                override fun onWifiPrintCountAdd() {
                    // A counted Wi-Fi print reloads the order.
                    requestData(true)

                }
            }
        )
    }

    private fun yunTemplatePrint(
        printTemplateId: String?, hasYun: Boolean, yunPrintDeviceId: String?,
    ) {
        if (!hasYun) {
            getPrintDetailData()
            return
        }
        // With custom cloud printing, a missing device id opens device selection and returns
        // without sending any print request.
        if (Constants.useYunCustomPrintType) {
            if (yunPrintDeviceId == null) {
                createSelectDeviceDialog(printTemplateId)
                return
            }
        }
        showLoadingDialog()
        val paramMap: HashMap<String, Any?> = hashMapOf()
        paramMap["id"] = orderId
        paramMap["storeId"] = orderDetail?.storeId
        paramMap["printTemplateId"] = printTemplateId
        // Suppliers (personType 2) print as bill type 3 and customers as 1, the same mapping used
        // in onShareBillChanged and getPrintDetailData.
        if (personType == 2) {
            paramMap["billType"] = 3
        } else {
            paramMap["billType"] = 1
        }
        // Only the custom cloud request carries deviceId; the plain cloud request is sent without
        // it.
        val flow = if (Constants.useYunCustomPrintType) {
            paramMap["deviceId"] = yunPrintDeviceId
            MyRetrofit.create.yunCustomPrintOrder(paramMap)
        } else {
            MyRetrofit.create.yunPrintOrder(paramMap)
        }
        rxManager.subscribe(
            flow.compose(RxSchedulers.compose()).`as`(
                AutoDispose.autoDisposable(
                    scopeProvider
                )
            ).subscribe(
                {
                    addPrintTimes(orderId)
                },
                {
                    hideLoadingDialog()
                    // A failed cloud print hides the loader and falls back to the same Wi-Fi print
                    // detail path used when no cloud printer exists.
                    getPrintDetailData()
                }
            )
        )
    }

    private fun addPrintTimes(s: String?) {
        val billType = if (personType == 2) {
            PrintCountHelper.BillType.PURCHASE
        } else {
            PrintCountHelper.BillType.SALE_ORDER
        }
        // Counts one print for this order under the bill type matching personType, then clears the
        // loader and reloads the order.
        PrintCountHelper.report(s, billType)
        hideLoadingDialog()
        ToastUtils.showToast("打印成功")
        requestData(true)
    }


    private fun getPrintDetailData() {
        val printWifiRequest = PrintWifiRequest(null, orderId, "")
        PrintWifiUtils.getPrintDetailData(
            mContext,
            scopeProvider,
            rxManager,
            if (personType == 2) 3 else 1,
            printWifiRequest,
            object : PrintMultipleListener {
                override fun showLoading() {
                    showLoadingDialog()
                }

                override fun hideLoading() {
                    hideLoadingDialog()
                }

                override fun printBluetoothAfter() {

                }

                override fun onWifiPrintCountAdd() {
                    requestData(true)
                }
            }
        )
    }

    private fun orderCancel() {
        PSMsgDialog(mContext).setTitle_2("温馨提示")
            .setMsg("请确认是否作废？")
            .setRight("确认作废")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    cancelData()
                }

                override fun onBtnCancelClick() {
                }

            }).show()
    }


    fun cancelData() {
        val flow = if (personType == 2) {
            MyRetrofit.create.cancelOrderForPurchase(orderId)
        } else {
            MyRetrofit.create.cancelOrderForSales(orderId)
        }
        showLoadingDialog()
        rxManager.subscribe(
            flow.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    {
                        hideLoadingDialog()
                        // Status is set locally instead of reloading: cancelled is "5" for sales
                        // orders and "4" for purchase orders. Any other personType leaves the
                        // status untouched, though the refresh events are still posted.
                        when (personType) {
                            1 -> {
                                orderDetail?.orderStatus = "5"
                                dealCancelType(orderDetail?.orderStatus)
                            }
                            2 -> {
                                orderDetail?.purchaseStatus = "4"
                                dealCancelType(orderDetail?.purchaseStatus)
                            }
                        }
                        //处理列表刷新
                        EventBus.getDefault().post(DelayRefreshEvent(false))
                        notifyH5RefreshIfNeeded()
                    },
                    {
                        hideLoadingDialog()
                        // On failure only the error message is shown; the order status stays
                        // unchanged.
                        ToastUtils.showToast(it.message)
                    }
                )
        )
    }

    private fun getHxDataList(): List<HxOrderBean>? {
        // Suppliers read hxUnclearList, customers hxOrderList.
        return if (personType == 2) orderDetail?.hxUnclearList else orderDetail?.hxOrderList
    }


}
