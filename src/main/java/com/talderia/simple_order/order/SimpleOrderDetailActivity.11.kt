package com.talderia.simple_order.order

import android.content.Intent
import android.os.Parcelable
import android.view.View
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunCustomPrintTemplateData
import com.talderia.core.data.YunPrintData
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.SimpleListChoseWithSureDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.talderia.simple_order.sales.CustomerHxActivity
import com.uber.autodispose.AutoDispose

class SimpleOrderDetailActivity : BaseActivity(),
    View.OnClickListener {

    internal var orderDetail: SimpleOrderBean? = null
    internal var personType = 1
    private var comeFrom: Int = 0
    internal var yunPrintDeviceList: List<YunPrintData>? = null

    private fun editOrder() {
        if (comeFrom == 2) {
            orderDetail?.comeFromEdit = true
            val intent = Intent(mContext, CustomerHxActivity::class.java)
            intent.putExtra("type", "modify")
            intent.putExtra("personType", personType)
            intent.putExtra("comeFromVc", 0)
            // The order goes through BigDataUtil, not the intent extras.
            BigDataUtil.putBigData("orderDetail", orderDetail as Parcelable?)
            startActivity(intent)
        } else {
            // The paid amount is kept before the edit starts; the comeFrom 2 path does not set it.
            orderDetail?.beforeEditOrderPrice = orderDetail?.paidAmount
            orderDetail?.comeFromEdit = true
            val intent = Intent(mContext, SimpleOrderEditActivity::class.java)
            intent.putExtra("comeFromEdit", true)
            intent.putExtra("personType", personType)
            BigDataUtil.putBigData("orderDetail", orderDetail as Parcelable?)
            startActivity(intent)
        }
    }

    private fun startOrderPage(copyPersonType: Int) {
        // The endpoint depends on both sides: copyPersonType 2 copies into a purchase order,
        // anything else into a sales order, while personType 2 marks the current order as a
        // purchase.
        val flow = when (copyPersonType) {
            2 -> {
                if (personType == 2)
                    MyRetrofit.create.orderDetailCopyForPurchase(orderDetail?.id)
                        .compose(RxSchedulers.compose())
                else //销变采
                    MyRetrofit.create.orderDetailCopyForSalesDuplicatePurchase(orderDetail?.id)
                        .compose(RxSchedulers.compose())
            }
            else -> {
                if (personType == 2) {
                    MyRetrofit.create.orderDetailCopyForPurchaseDuplicateOrder(orderDetail?.id)
                        .compose(RxSchedulers.compose())
                } else
                    MyRetrofit.create.orderDetailCopyForSales(orderDetail?.id)
                        .compose(RxSchedulers.compose())
            }
        }
        showLoadingDialog()
        rxManager.subscribe(
            flow.`as`(
                AutoDispose.autoDisposable(
                    scopeProvider
                )
            ).subscribe({ res ->
                hideLoadingDialog()
                // Only the status field for the target side is cleared; other values of
                // copyPersonType leave both status fields untouched.
                when (copyPersonType) {
                    1 -> {
                        res.orderStatus = null
                    }
                    2 -> {
                        res.purchaseStatus = null
                    }
                }
                // These fields are reset so the copy does not keep the source order's id, creation
                // time, extra amount with its remark, or small-change amount.
                res.gmtCreate = null
                res.otherAmount = null
                res.otherAmountRemark = null
                res.smallChangeAmount = null
                res.id = null

                var tMsg = ""
                if (res.deleteData?.isNotEmpty() == true) {
                    tMsg = "订单中存在已删除商品，复制时将自动过滤这类商品"
                }

                // Only one warning is shown; deleted goods take precedence over delisted goods.
                if (tMsg.isEmpty() && res.expireData?.isNotEmpty() == true) {
                    tMsg = "订单中存在已下架商品，复制时将自动过滤这类商品"
                }

                // With a warning, the copy opens only after the user confirms; without one, it
                // opens at once.
                if (tMsg.isNotEmpty()) {
                    PSMsgDialog(mContext).setMsg(StringBuffer(tMsg).toString())
                        .setBtnOkListener_2(object : BtnMsgOkListener {
                            override fun onBtnOk() {
                                startOrderSalePage(res, copyPersonType)
                            }
                        }).show()
                } else {
                    startOrderSalePage(res, copyPersonType)
                }
            }, { ex ->
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), ex.message)
            })
        )
    }


    /**
     * The order matters: return to the main page, publish the clone event, then close this screen.
     */
    internal fun startOrderSalePage(orderBean: SimpleOrderBean, copyPersonType: Int) {
        // 返回到销售主页面
        JumpUtil.backToMain(true)
        publishPendingTakeOrderClone(EventSimpleOrderClone(orderBean, copyPersonType),
            "SimpleOrderDetailActivity")

        // 当前页面结束
        finish()
    }

    private fun getYunBillType(): Int {
        // Purchase (personType 2) maps to bill type 3; everything else maps to 1.
        return if (personType == 2) 3 else 1
    }

    private fun getPrintBillType(): Int {
        return if (personType == 2) 3 else 1
    }

    private fun getBindStatusStoreId() {
        PrintMethodRouter.route(
            mContext, scopeProvider, rxManager,
            orderDetail?.storeId, getYunBillType(), getPrintBillType(),
            showLoading = { if (it) showLoadingDialog() else hideLoadingDialog() },
            onHasYun = { yunPrintDeviceList = it; getYunOrderTemplatesFinal() },
            onLocalProxy = { getPrintDetailData() },
            onLocalAgent = { printByLocalAgent() })
    }

    private fun getYunOrderTemplatesFinal() {
        val map: HashMap<String, Any> = HashMap()
        if (personType == 2) {
            map["billType"] = 3
        } else {
            map["billType"] = 1
        }
        rxManager.subscribe(
            (if (Constants.useYunCustomPrintType) {
                // In custom-template mode, only enabled templates are requested.
                map["enable"] = true
                MyRetrofit.create.getYunCustomTemplateList(map)
            } else {
                MyRetrofit.create.getYunOrderTemplates(map)
            }).compose(RxSchedulers.compose()).`as`(
                AutoDispose.autoDisposable( scopeProvider)
            ).subscribe({ res ->
                val templates: List<YunPrintTemplateData> = if (Constants.useYunCustomPrintType) {
                    (res as? List<YunCustomPrintTemplateData>)?.map {
                        val template = YunPrintTemplateData()
                        template.id = it.id
                        template.templateName = it.name
                        // A null isDefault counts as not selected.
                        template.select = it.isDefault ?: false
                        template
                    } ?: emptyList()
                } else {
                    (res as? List<YunPrintTemplateData>) ?: emptyList()
                }
                hideLoadingDialog()
                // One template prints at once, several open a picker, and none falls back to
                // getPrintDetailData. A failed request falls back the same way.
                if (templates.size == 1) {
                    //直接打印
                    yunTemplatePrint(templates[0].id ?: "", true, null)
                } else if (templates.isNotEmpty()) {
                    createShopDialog(templates, true)
                } else {
                    getPrintDetailData()
                }
            }, {
                getPrintDetailData()
            })
        )
    }

    private fun createShopDialog(
        templates: List<YunPrintTemplateData>,
        hasYun: Boolean = false
    ): Unit {
        SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext).setTitle("选择打印模版")
            .setListData(templates)
            .setBtnTopListener(object :
                SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
                override fun onItemClick(item: YunPrintTemplateData) {
                    yunTemplatePrint(item.id ?: "", hasYun, null)
                }
            }).show()
    }

    private fun createSelectDeviceDialog(printTemplateId: String) {
        // In custom mode, a null or empty device list goes straight to getPrintDetailData.
        if (Constants.useYunCustomPrintType && (yunPrintDeviceList?.isEmpty() != false)) {
            getPrintDetailData()
            return
        }

        // Exactly one device prints directly. Otherwise a picker opens, which also happens for a
        // null list outside custom mode.
        if ((yunPrintDeviceList?.size ?: 0) == 1) {
            //直接打印
            val deviceId = yunPrintDeviceList?.getOrNull(0)?.id ?: ""
            yunTemplatePrint(printTemplateId, true, deviceId)
        } else {
            // A blank device id or the second callback falls back to getPrintDetailData.
            val dialog =
                ChoseYunPrinterListDialog(mContext, { deviceId ->
                    if (deviceId.isBlank()) {
                        getPrintDetailData()
                    } else {
                        yunTemplatePrint(printTemplateId, true, deviceId)
                    }
                }, { getPrintDetailData() })
            dialog.setListData(yunPrintDeviceList)
            // The dialog cannot be cancelled, so it closes only through one of its callbacks.
            dialog.setCancelable(false)?.show()
        }
    }

}
