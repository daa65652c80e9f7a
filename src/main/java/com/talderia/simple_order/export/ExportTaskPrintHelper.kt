/*
 * Prints one export task by choosing a route after a permission check and a non-blank task id
 * check. Customer bills go through PrintMethodRouter, which answers with cloud printers,
 * WiFi/Bluetooth printing or local-agent printing; every other permitted type goes straight to the
 * WiFi/Bluetooth detail fetch. The cloud route loads templates, lets the user pick a template and,
 * in custom mode, a device, then posts the print request. Empty results and failures along that
 * route mostly fall back to getPrintDetailData. The shared yunPrintDeviceList is written by the
 * router callback or by a dialog reload and read during device choice, while
 * Constants.useYunCustomPrintType switches endpoints and decides whether a device id is required.
 */
package com.talderia.simple_order.export

import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.YunCustomPrintTemplateData
import com.talderia.core.data.YunPrintData
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.dialog.SimpleListChoseWithSureDialog
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.order.LocalPrintHelper
import com.talderia.simple_order.order.PrintMethodRouter
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

/**
 * 导出任务打印：按导出类型选择云打印、本地代理打印或 WiFi/蓝牙打印。
 */
class ExportTaskPrintHelper(
    private val activity: BaseActivity,
    private val rxManager: RxManager,
    private val scopeProvider: LifecycleScopeProvider<*>,
    private val exportTaskId: String,
    private val billType: Int,
    private val storeId: String?,
    private val exportType: Int
) {

    private companion object {
        /**
         * Compared with YunCustomPrintTemplateData.printType so that custom-template mode keeps
         * only customer bill templates.
         */
        const val CUSTOMER_BILL_TEMPLATE_PRINT_TYPE = 2 // 客户账单打印模板
    }

    /**
     * Cloud printers known so far, null until onYunPrint or a dialog reload sets it;
     * createSelectDeviceDialog reads it to skip or fill the device picker.
     */
    private var yunPrintDeviceList: List<YunPrintData>? = null

    /**
     * 开始打印：先检查权限与参数，再决定云打印 / 本地代理 / 蓝牙。
     */
    fun startPrint() {
        // Both guards stop with a toast, and the permission check runs before the task id check.
        if (!hasPrintPermission()) {
            ToastUtils.showToast("暂无此权限")
            return
        }
        if (exportTaskId.isBlank()) {
            ToastUtils.showToast("暂无可打印的导出任务")
            return
        }
        // Only CUSTOMER_BILL reaches the router; GOODS (57) and DISTRIBUTION (56) already stopped
        // at the permission check because hasPrintPermission returns false for them.
        if (exportType == ExportType.CUSTOMER_BILL) {
            startCustomerBillPrint()
        } else {
            getPrintDetailData()
        }
    }

    private fun startCustomerBillPrint() {
        // The printers are stored before templates are fetched, so a later device choice can use
        // the list the router returned.
        PrintMethodRouter.route(
            mContext = activity,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            storeId = storeId,
            yunBillType = billType,
            printBillType = billType,
            onLoading = { loading ->
                if (loading) activity.showLoadingDialog() else activity.hideLoadingDialog()
            },
            onYunPrint = { printers ->
                yunPrintDeviceList = printers
                getYunOrderTemplates()
            },
            onBluetoothPrint = { getPrintDetailData() },
            onLocalPrint = { printByLocalAgent() }
        )
    }

    // region 导出单权限
    private fun hasPrintPermission(): Boolean {
        // Each export type maps to its own permission code, and unlisted types such as 56 or 57
        // are denied.
        return when (exportType) {
            ExportType.SALES_ORDER -> MpsUtils.hasPermissionCheck("appOrder_200007")
            ExportType.PURCHASE_ORDER -> MpsUtils.hasPermissionCheck("appPurchase_600007")
            ExportType.CUSTOMER_BILL -> MpsUtils.hasPermissionCheck("appCustom_300005")
            ExportType.SUPPLIER_BILL -> MpsUtils.hasPermissionCheck("appSupplier_700005")
            else -> false
        }
    }
    // endregion

    // region 云打印模板
    private fun getYunOrderTemplates() {
        // The template query uses yunTemplateBillType(), which is fixed at 1, rather than the
        // constructor billType.
        val params = hashMapOf<String, Any?>("billType" to yunTemplateBillType())
        rxManager.subscribe(
            MyRetrofit.create.run {
                // Custom mode adds enable=true and calls a different endpoint whose items have a
                // different type, which is why the result is cast below.
                if (Constants.useYunCustomPrintType) {
                    params["enable"] = true
                    getYunCustomTemplateList(params)
                } else {
                    getYunOrderTemplates(params)
                }
            }.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    val printTemplateList: List<YunPrintTemplateData> =
                        if (Constants.useYunCustomPrintType) {
                            // Custom templates with printType 2 are converted into
                            // YunPrintTemplateData, with a null isDefault becoming isSelect false,
                            // so both modes feed the same choice logic below.
                            @Suppress("UNCHECKED_CAST")
                            (it as List<YunCustomPrintTemplateData>?)?.filter { template ->
                                template.printType == CUSTOMER_BILL_TEMPLATE_PRINT_TYPE
                            }?.map { template ->
                                YunPrintTemplateData().apply {
                                    id = template.id
                                    templateName = template.name
                                    isSelect = template.isDefault ?: false
                                }
                            } ?: emptyList()
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            (it as List<YunPrintTemplateData>?) ?: emptyList()
                        }
                    activity.hideLoadingDialog()
                    // One template prints at once, several open a picker, and none falls back to
                    // WiFi/Bluetooth; for example, three custom templates of which only one has
                    // printType 2 print directly with that one.
                    when {
                        printTemplateList.size == 1 ->
                            yunTemplatePrint(printTemplateList[0].id.orEmpty(), true)
                        printTemplateList.isNotEmpty() -> createShopDialog(printTemplateList)
                        else -> getPrintDetailData()
                    }
                }, {
                    // A failed template request also falls back to WiFi/Bluetooth printing.
                    getPrintDetailData()
                })
        )
    }

    private fun createShopDialog(printTemplateList: List<YunPrintTemplateData>) {
        SimpleListChoseWithSureDialog<YunPrintTemplateData>(activity)
            .setTitle("选择打印纸张")
            .setListData(printTemplateList)
            .setBtnTopListener(object :
                SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
                override fun onItemClick(t: YunPrintTemplateData) {
                    // No device id is passed, so in custom mode yunTemplatePrint continues to
                    // device selection.
                    yunTemplatePrint(t.id.orEmpty(), true)
                }
            }).show()
    }

    private fun createSelectDeviceDialog(printTemplateId: String) {
        // With custom mode on and no printers known, cloud printing is dropped in favour of
        // WiFi/Bluetooth.
        if (Constants.useYunCustomPrintType &&
            (yunPrintDeviceList == null || yunPrintDeviceList!!.isEmpty())) {
            getPrintDetailData()
            return
        }
        // Exactly one printer skips the dialog and prints on it directly.
        if ((yunPrintDeviceList?.size ?: 0) == 1) {
            yunTemplatePrint(
                printTemplateId = printTemplateId,
                hasYun = true,
                yunPrintDeviceId = yunPrintDeviceList?.firstOrNull()?.id.orEmpty()
            )
            return
        }
        // Declared as a nullable var first so the reload lambda can refer to the dialog it is
        // passed to.
        var choseYunPrinterListDialog: ChoseYunPrinterListDialog? = null
        choseYunPrinterListDialog = ChoseYunPrinterListDialog(
            activity,
            {
                // The chosen device id arrives here, and a blank id means falling back to
                // WiFi/Bluetooth.
                if (it.isNotBlank()) {
                    yunTemplatePrint(printTemplateId, true, it)
                } else {
                    getPrintDetailData()
                }
            },
            {
                // The reload refetches printers for storeId and replaces the shared list; on error
                // the old list stays and the message is toasted.
                choseYunPrinterListDialog?.startLoad()
                val params = hashMapOf<String, Any?>("storeId" to storeId)
                rxManager.subscribe(
                    MyRetrofit.create.getYunCustomDeviceList(params)
                        .compose(RxSchedulers.compose())
                        .`as`(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe({
                            choseYunPrinterListDialog?.endLoad()
                            yunPrintDeviceList = it
                            choseYunPrinterListDialog?.setListData(yunPrintDeviceList)
                        }, {
                            choseYunPrinterListDialog?.endLoad()
                            ToastUtils.showToast(it.message)
                        })
                )
            }
        )
        choseYunPrinterListDialog.setListData(yunPrintDeviceList)
        choseYunPrinterListDialog.setCancelable(false)?.show()
    }

    /**
     * With hasYun false this goes straight to WiFi/Bluetooth, and in custom mode a null device id
     * first routes through device selection, which calls back with a non-null id.
     */
    private fun yunTemplatePrint(
        printTemplateId: String,
        hasYun: Boolean = false,
        yunPrintDeviceId: String? = null
    ) {
        if (!hasYun) {
            getPrintDetailData()
            return
        }
        if (Constants.useYunCustomPrintType && yunPrintDeviceId == null) {
            createSelectDeviceDialog(printTemplateId)
            return
        }
        activity.showLoadingDialog()
        val hashMap = hashMapOf<String, Any?>(
            "id" to exportTaskId,
            "storeId" to storeId,
            "printTemplateId" to printTemplateId,
            "billType" to billType,
        )
        // Only the custom endpoint receives deviceId; the plain cloud endpoint is sent the same
        // map without it.
        val flowable = if (Constants.useYunCustomPrintType) {
            hashMap["deviceId"] = yunPrintDeviceId
            MyRetrofit.create.yunCustomPrintOrder(hashMap)
        } else {
            MyRetrofit.create.yunPrintOrder(hashMap)
        }
        rxManager.subscribe(
            flowable.compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    activity.hideLoadingDialog()
                    ToastUtils.showToast("打印成功")
                }, {
                    activity.hideLoadingDialog()
                    // A failed cloud print hides the loading dialog and retries through
                    // WiFi/Bluetooth printing.
                    getPrintDetailData()
                })
        )
    }
    // endregion

    private fun getPrintDetailData() {
        // billType is sent as orderType and the export task id as id.
        val printManager = PrintWifiRequest(
            orderType = billType,
            id = exportTaskId,
            storeId = storeId
        )
        PrintWifiUtils.getPrintDetailData(
            activity,
            scopeProvider,
            rxManager,
            billType,
            printManager,
            printListener(),
            true
        )
    }

    /**
     * Local-agent printing uses the tenant id from MUserManager and the same listener as
     * WiFi/Bluetooth printing.
     */
    private fun printByLocalAgent() {
        LocalPrintHelper.print(
            mContext = activity,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            orderId = exportTaskId,
            storeId = storeId,
            tenantId = MUserManager.getTenantId(),
            billType = billType,
            templateDialogTitle = "选择打印纸张",
            printMultipleListener = printListener()
        )
    }

    /**
     * The listener only drives the activity's loading dialog; the count and Bluetooth callbacks do
     * nothing, and the error and print callbacks defer to the interface defaults.
     */
    private fun printListener(): PrintMultipleListener = object : PrintMultipleListener {
        override fun onWifiPrintCountAdd() {}
        override fun printBluetoothAfter() {}
        override fun onPrintError() { super.onPrintError() }
        override fun onPrinterPrint() { super.onPrinterPrint() }
        override fun showLoading() { activity.showLoadingDialog() }
        override fun hideLoading() { activity.hideLoadingDialog() }
    }

    /**
     * Returns 1 whatever exportType or billType is.
     */
    private fun yunTemplateBillType(): Int {
        return 1
    }
}
