package com.talderia.simple_order.export

import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.DelayRefreshEvent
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
 * 配货单打印处理：
 * wifi / 蓝牙走本地打印；云盒走后端配货单云打印接口。
 */
class DistributionExportPrintHelper(
    private val activity: BaseActivity,
    private val rxManager: RxManager,
    private val scopeProvider: LifecycleScopeProvider<*>,
    private val exportWayType: Int,
    private val idList: List<String>,
    storeId: String?,
    private val exportTaskId: String? = null
) {
    /**
     * A blank storeId is treated as missing, which makes startPrint look it up from the first
     * bill's detail.
     */
    private var storeId: String? = storeId?.takeIf { it.isNotBlank() }
    private var tenantId: String? = MUserManager.getTenantId()?.takeIf { it.isNotBlank() }
    private var yunPrintDeviceList: List<YunPrintData>? = null

    /**
     * exportWayType 1 gives bill type 38; any other value, including 0, gives 39.
     */
    private val billType: Int
        get() = if (exportWayType == 1) {
            38
        } else {
            39
        }

    /**
     * Recomputed on each access; it drops null entries a Java caller could pass and blank ids.
     */
    private val validIdList: List<String>
        get() = idList
            .filterNotNull()
            .filter { it.isNotBlank() }

    fun startPrint() {
        if (!MpsUtils.hasPermissionCheck("appOrder_200012")) {
            ToastUtils.showToast("暂无此权限")
            return
        }
        if (validIdList.isEmpty()) {
            ToastUtils.showToast("暂无可打印的配货单")
            return
        }
        if (storeId != null) {
            startDistributionPrint()
            return
        }

        activity.showLoadingDialog()
        // Only the first valid id is queried, and its store and tenant are used for the whole
        // batch.
        rxManager.subscribe(
            MyRetrofit.create.distributionDetailData(validIdList.first())
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    { data ->
                        storeId = data.storeId?.takeIf { it.isNotBlank() }
                        // A blank storeId from the detail overwrites the field with null, but a
                        // blank tenantId keeps the logged-in tenant.
                        tenantId = data.tenantId?.takeIf { it.isNotBlank() } ?: tenantId
                        startDistributionPrint()
                    },
                    {
                        // A failed lookup does not stop printing; it continues with storeId still
                        // null.
                        activity.hideLoadingDialog()
                        startDistributionPrint()
                    }
                )
        )
    }

    private fun startDistributionPrint() {
        PrintMethodRouter.route(
            mContext = activity,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            storeId = MUserManager.getShopId()?.takeIf { it.isNotBlank() },
            yunBillType = billType,
            printBillType = billType,
            enableLocalPrint = false,
            filterYunByBillType = false,
            onLoading = { show ->
                if (show) activity.showLoadingDialog() else activity.hideLoadingDialog()
            },
            onYunPrint = { deviceList ->
                yunPrintDeviceList = deviceList
                getYunOrderTemplates()
            },
            onBluetoothPrint = { getPrintDetailData() },
            onLocalPrint = { printByLocalAgent() }
        )
    }

    private fun getYunOrderTemplates() {
        val params = hashMapOf<String, Any>(
            "billType" to billType
        )
        // Custom mode asks only for enabled templates from a separate endpoint, whose items are
        // mapped to YunPrintTemplateData below.
        val request = if (Constants.useYunCustomPrintType) {
            params["enable"] = true
            MyRetrofit.create.getYunCustomTemplateList(params)
        } else {
            MyRetrofit.create.getYunOrderTemplates(params)
        }
        rxManager.subscribe(
            request
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    { result ->
                        val templates: List<YunPrintTemplateData> = if (Constants.useYunCustomPrintType) {
                            (result as? List<YunCustomPrintTemplateData>)
                                ?.map { custom ->
                                    YunPrintTemplateData().apply {
                                        id = custom.id
                                        templateName = custom.name
                                        // A null isDefault counts as not selected.
                                        isSelect = custom.isDefault == true
                                    }
                                }
                                .orEmpty()
                        } else {
                            (result as? List<YunPrintTemplateData>).orEmpty()
                        }
                        activity.hideLoadingDialog()
                        if (templates.size == 1) {
                            // hasYun must be true, or yunTemplatePrint falls back to detail
                            // printing instead of cloud printing.
                            yunTemplatePrint(templates[0].id.orEmpty(), true)
                        } else if (templates.isNotEmpty()) {
                            createTemplateDialog(templates)
                        } else {
                            ToastUtils.showToast("暂无打印模版")
                        }
                    },
                    {
                        activity.hideLoadingDialog()
                        ToastUtils.showToast(it.message ?: "获取打印模版失败")
                    }
                )
        )
    }

    private fun createTemplateDialog(list: List<YunPrintTemplateData>) {
        SimpleListChoseWithSureDialog<YunPrintTemplateData>(activity)
            .setTitle("选择打印模版")
            .setListData(list)
            .setBtnTopListener(object : SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
                override fun onItemClick(item: YunPrintTemplateData) {
                    yunTemplatePrint(item.id.orEmpty(), true)
                }
            })
            .show()
    }

    private fun createSelectDeviceDialog(printTemplateId: String) {
        // In custom mode, devices are loaded first. loadYunDevicesAndSelect calls back here only
        // with a non-empty list, so this does not loop.
        if (Constants.useYunCustomPrintType && yunPrintDeviceList.isNullOrEmpty()) {
            loadYunDevicesAndSelect(printTemplateId)
            return
        }
        // A single known device is printed to directly without showing the dialog.
        if (yunPrintDeviceList?.size == 1) {
            yunTemplatePrint(printTemplateId, true, yunPrintDeviceList?.firstOrNull()?.id.orEmpty())
            return
        }

        // Declared before construction so the refresh lambda can reach the dialog once it exists.
        var dialog: ChoseYunPrinterListDialog? = null
        // Blank ids from the dialog are ignored, so nothing is printed for them.
        dialog = ChoseYunPrinterListDialog(activity, { id ->
            if (id.isNotBlank()) yunTemplatePrint(printTemplateId, true, id)
        }) {
            dialog?.startLoad()
            rxManager.subscribe(
                MyRetrofit.create.getYunCustomDeviceList(yunDeviceQueryParams())
                    .compose(RxSchedulers.compose())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe(
                        {
                            dialog?.endLoad()
                            yunPrintDeviceList = it
                            dialog?.setListData(it)
                        },
                        {
                            dialog?.endLoad()
                            ToastUtils.showToast(it.message)
                        }
                    )
            )
        }
        dialog.setListData(yunPrintDeviceList)
        // The dialog cannot be dismissed by back press or outside taps.
        dialog.setCancelable(false)?.show()
    }

    private fun loadYunDevicesAndSelect(printTemplateId: String) {
        activity.showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getYunCustomDeviceList(yunDeviceQueryParams())
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    {
                        activity.hideLoadingDialog()
                        yunPrintDeviceList = it
                        if (it.isNullOrEmpty()) {
                            ToastUtils.showToast("暂无云盒设备")
                        } else {
                            createSelectDeviceDialog(printTemplateId)
                        }
                    },
                    {
                        activity.hideLoadingDialog()
                        ToastUtils.showToast(it.message ?: "获取云盒设备失败")
                    }
                )
        )
    }

    private fun yunDeviceQueryParams(): HashMap<String, Any> = hashMapOf<String, Any>().apply {
        MUserManager.getShopId()?.takeIf { it.isNotBlank() }?.let {
            put("storeId", it)
        }
    }

    private fun yunTemplatePrint(
        printTemplateId: String,
        hasYun: Boolean = false,
        yunPrintDeviceId: String? = null
    ) {
        // Without a cloud device, printing goes through the wifi/bluetooth detail request.
        if (!hasYun) {
            getPrintDetailData()
            return
        }
        // In custom mode a device is required; only a null id leads to device selection.
        if (Constants.useYunCustomPrintType && yunPrintDeviceId == null) {
            createSelectDeviceDialog(printTemplateId)
            return
        }

        activity.showLoadingDialog()
        val params = hashMapOf<String, Any?>(
            "idList" to ArrayList(validIdList),
            "storeId" to storeId,
            "printTemplateId" to printTemplateId,
            "billType" to billType
        )
        val request = if (Constants.useYunCustomPrintType) {
            // deviceId is sent only with the custom print request.
            params["deviceId"] = yunPrintDeviceId.orEmpty()
            MyRetrofit.create.yunCustomPrintOrder(params)
        } else {
            MyRetrofit.create.yunPrintOrder(params)
        }
        rxManager.subscribe(
            request
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    {
                        activity.hideLoadingDialog()
                        ToastUtils.showToast("打印成功")
                        // Posts the same refresh event as a counted wifi print, so subscribers
                        // refresh after either path.
                        org.greenrobot.eventbus.EventBus.getDefault().post(DelayRefreshEvent(true))
                    },
                    {
                        activity.hideLoadingDialog()
                        ToastUtils.showToast(it.message ?: "云盒打印失败")
                    }
                )
        )
    }

    private fun getPrintDetailData() {
        PrintWifiUtils.getPrintDetailData(
            mContext = activity,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            billType = billType,
            request = PrintWifiRequest(storeId = storeId, ids = ArrayList(validIdList)),
            printMultipleListener = printListener()
        )
    }

    private fun printByLocalAgent() {
        LocalPrintHelper.print(
            mContext = activity,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            orderId = exportTaskId?.takeIf { it.isNotBlank() } ?: validIdList.first(),
            storeId = storeId,
            tenantId = tenantId,
            billType = billType,
            ids = validIdList,
            printMultipleListener = printListener()
        )
    }

    private fun printListener(): PrintMultipleListener {
        return object : PrintMultipleListener {
            override fun showLoading() = activity.showLoadingDialog()

            override fun hideLoading() = activity.hideLoadingDialog()

            override fun onWifiPrintCountAdd() {
                org.greenrobot.eventbus.EventBus.getDefault().post(DelayRefreshEvent(true))
            }

            /**
             * Nothing further runs after a bluetooth print.
             */
            override fun printBluetoothAfter() = Unit
        }
    }
}
