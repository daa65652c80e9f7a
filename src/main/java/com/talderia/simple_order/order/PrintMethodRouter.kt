/*
 * Chooses how to print by running three availability checks, then either printing straight away or
 * letting the user choose. The cloud-box check and the Bluetooth/cloud-printer check return
 * through asynchronous callbacks, and the saved-local-IP check runs synchronously. route keeps the
 * results in local flags that its callbacks share. The nested tryDispatch waits until all three
 * done flags are set, then ends the loading state and hands an Availability to dispatch. dispatch
 * acts on how many options Availability reports: none shows a prompt to open print settings, one
 * calls its callback directly, and two or more open a chooser dialog.
 */
package com.talderia.simple_order.order

import android.content.Context
import android.util.Log

import cn.synerel.dw.bluetoothprinterlib.PrintAgentUtils
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils

import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.talderia.core.constants.Constants
import com.talderia.core.data.BindPrintData
import com.talderia.core.data.YunPrintData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.PrintTypeChoseDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

import io.reactivex.Flowable

/**
 * 打印方式分流器
 *
 * 职责：检测所有可用打印方式 → 单一方式直接打印 → 多种方式弹窗让用户选择
 *
 * 云盒、蓝牙/云打印、本地打印三项检测全部完成后由 tryDispatch 调用 onLoading(false) 并分流。
 */
object PrintMethodRouter {

    private const val TAG = "PrintMethodRouter"

    fun route(
        mContext: Context,
        scopeProvider: LifecycleScopeProvider<*>,
        rxManager: RxManager,
        storeId: String?,
        yunBillType: Int,
        printBillType: Int,
        enableLocalPrint: Boolean = true,
        filterYunByBillType: Boolean = true,
        onLoading: (Boolean) -> Unit,
        onYunPrint: (List<YunPrintData>?) -> Unit,
        onBluetoothPrint: () -> Unit,
        onLocalPrint: () -> Unit
    ) {
        // Loading is switched off only inside tryDispatch, after all three checks have reported.
        onLoading(true)

        // These locals are captured and written by the check callbacks, and tryDispatch reads
        // them, so their values depend on which callbacks have already run.
        var hasYun = false
        var yunDevices: List<YunPrintData>? = null
        var hasBluetoothCloud = false
        var hasLocal = false
        var yunDone = false
        var bluetoothDone = false
        var localDone = false

        // 三项检测全部完成后才分流
        fun tryDispatch() {
            // Whichever check reports last passes this gate. Until then, earlier calls do nothing.
            if (yunDone && bluetoothDone && localDone) {
                val availability = Availability(hasYun, hasBluetoothCloud, hasLocal, yunDevices)
                Log.i(
                    TAG,
                    "打印方式检测完成: 云盒=$hasYun, 蓝牙/云打印=$hasBluetoothCloud, 本地打印=$hasLocal, 可选=${availability.availableOptions().map { it.label }}"
                )
                onLoading(false)
                dispatch(mContext, availability, onYunPrint, onBluetoothPrint, onLocalPrint)
            }
        }

        // A failed request still arrives here as (false, null), so yunDone is set and dispatch is
        // not blocked.
        checkYun(rxManager, scopeProvider, storeId, yunBillType, filterYunByBillType) { available, devices ->
            hasYun = available
            yunDevices = devices
            yunDone = true
            Log.i(TAG, "云盒检测: available=$available, deviceCount=${devices?.size ?: 0}")
            tryDispatch()
        }

        // A null or empty list counts as unavailable. For example, null gives hasBluetoothCloud
        // false and a logged deviceCount of 0.
        PrintWifiUtils.getAllDeviceList(scopeProvider, rxManager, true) { deviceList: ArrayList<BindPrintData>? ->
            hasBluetoothCloud = !deviceList.isNullOrEmpty()
            bluetoothDone = true
            Log.i(TAG, "蓝牙/云打印检测: available=$hasBluetoothCloud, deviceCount=${deviceList?.size ?: 0}")
            tryDispatch()
        }

        // Local print still marks localDone when disabled, because the three-way gate needs every
        // done flag to be true.
        if (enableLocalPrint) {
            hasLocal = PrintAgentUtils.hasSavedIp()
            localDone = true
            Log.i(TAG, "本地打印检测: available=$hasLocal, ip=${PrintAgentUtils.getSavedIp()}")
            tryDispatch()
        } else {
            hasLocal = false
            localDone = true
            Log.i(TAG, "本地打印检测: 已禁用")
            tryDispatch()
        }
    }

    // ── 云盒检测 ──

    private fun checkYun(
        rxManager: RxManager,
        scopeProvider: LifecycleScopeProvider<*>,
        storeId: String?,
        yunBillType: Int,
        filterYunByBillType: Boolean,
        callback: (Boolean, List<YunPrintData>?) -> Unit
    ) {
        // Two endpoints are possible. The custom list drops null entries and is available when any
        // entries remain, and it also returns them as devices. The bind-status call returns no
        // devices and is available only when data is exactly true, so a null value counts as
        // unavailable.
        val flowable: Flowable<Pair<Boolean, List<YunPrintData>?>> = if (Constants.useYunCustomPrintType) {
            val params = HashMap<String, Any?>()
            params["storeId"] = storeId
            // Without billType the request is filtered by store only.
            if (filterYunByBillType) {
                params["billType"] = yunBillType
            }
            MyRetrofit.create.getYunCustomDeviceList(params)
                .map { list -> list.filterNotNull().let { Pair(it.isNotEmpty(), it) } }
        } else {
            MyRetrofit.create.getBindStatusStoreId(storeId)
                .map { response -> Pair(response.data == true, null as List<YunPrintData>?) }
        }
        // The subscription is registered with rxManager and tied to the lifecycle scope. Any error
        // is reported to the callback as unavailable with no devices.
        rxManager.subscribe(
            flowable
                .compose(RxSchedulers.compose<Pair<Boolean, List<YunPrintData>?>>())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    { (avail, data) ->
                        callback(avail, data)
                    },
                    { _ ->
                        callback(false, null)
                    }
                )
        )
    }

    // ── 筛选：选择打印方式 ──

    data class Availability(
        val hasYun: Boolean,
        val hasBluetoothCloud: Boolean,
        val hasLocal: Boolean,
        val yunDevices: List<YunPrintData>? = null
    ) {
        /**
         * 返回可用选项列表。云盒可用时，蓝牙仅在 simple_wsy_print 配置项勾选时可用；
         * 其余方式不受此配置影响。
         */
        fun availableOptions(): List<PrintTypeChoseDialog.PrintMethodOption> {
            // Options are always added in the order cloud box, Bluetooth, local, so that is the
            // order the chooser receives them.
            val options = mutableListOf<PrintTypeChoseDialog.PrintMethodOption>()
            if (hasYun) options.add(PrintTypeChoseDialog.OPTION_YUN)
            val hasConfigCheck = MpsUtils.hasConfigCheck("simple_wsy_print")
            // Bluetooth is always offered when there is no cloud box. When both are available, it
            // is offered only if the config item is checked. Example: with both available and the
            // item unchecked, the list is just [cloud box], so printing goes straight to the cloud
            // box.
            if (hasBluetoothCloud && (!hasYun || hasConfigCheck)) {
                options.add(PrintTypeChoseDialog.OPTION_BLUETOOTH)
            }
            if (hasLocal) options.add(PrintTypeChoseDialog.OPTION_LOCAL)
            return options
        }
    }

    private fun dispatch(
        mContext: Context,
        availability: Availability,
        onYunPrint: (List<YunPrintData>?) -> Unit,
        onBluetoothPrint: () -> Unit,
        onLocalPrint: () -> Unit
    ) {
        val options = availability.availableOptions()
        Log.i(TAG, "打印方式分流: 可选数量=${options.size}, 选项=${options.map { it.label }}")

        // 0 种可用 → 提示用户未配置打印方式
        if (options.isEmpty()) {
            showNoPrintMethodDialog(mContext)
            return
        }

        // 1 种可用 → 直接打印，不弹窗
        if (options.size == 1) {
            // Type 1 is cloud box and 3 is local. Any other type value falls through to Bluetooth.
            when (options[0].type) {
                1 -> onYunPrint(availability.yunDevices)
                3 -> onLocalPrint()
                else -> onBluetoothPrint()
            }
            return
        }

        // 2+ 种可用 → 弹窗让用户选
        val dialog = PrintTypeChoseDialog(mContext)
        // The chooser result uses the same type mapping as the single-option path. For type 1 it
        // passes the device list from the check, which is null on the bind-status endpoint.
        dialog.showDialog(options) { type ->
            when (type) {
                1 -> onYunPrint(availability.yunDevices)
                3 -> onLocalPrint()
                else -> onBluetoothPrint()
            }
        }
    }

    private fun showNoPrintMethodDialog(mContext: Context) {
        // The right button opens the print manager. The cancel handler is empty, so closing only
        // dismisses the dialog.
        PSMsgDialog(mContext)
            .setMsg("暂无可用的打印方式，请绑定云盒/蓝牙打印机或配置本地打印")
            .setLeft("关闭")
            .setRight("打印设置")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    JumpUtil.jumpPrintManager()
                }

                override fun onBtnCancelClick() {
                }
            })
            .show()
    }
}
