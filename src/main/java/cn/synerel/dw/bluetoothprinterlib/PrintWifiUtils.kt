/*
 * Coordinates printing a bill to the user's bound printers over Bluetooth and WiFi. The printer
 * list comes from the server or from a per-user cache (getAllDeviceList), and getAutoPrintSet
 * reduces it to flags saying whether Bluetooth or WiFi printers, and defaults among them, exist.
 * printShare then runs the Bluetooth branch (printBluetooth, which fetches ESC data through
 * printGetEsc unless it was prefetched) and the WiFi branch (printWifi) independently. The
 * singleton shares a weak context, a weak listener and a success-toast flag, which the entry
 * points set before anything else. The dialog helpers read the context, so they show nothing
 * unless an entry point stored one first.
 */
package cn.synerel.dw.bluetoothprinterlib

import android.content.Context
import android.os.Build
import androidx.annotation.VisibleForTesting
import cn.synerel.dw.bluetoothprinterlib.buletooth.BtUtil
import com.peltafen.common.GlobalApplication
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.BindPrintData
import com.talderia.core.data.BindPrintDataList
import com.talderia.core.data.PrintWrappingBean
import com.talderia.core.data.WifiPrintRespItem
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.PrintSetUtils
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.lifecycle.LifecycleScopeProvider
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

object PrintWifiUtils{
    /**
     * Held weakly so the singleton does not keep a screen alive; when it has been collected,
     * showPrintDialog and showChoosePrinterDialog silently show nothing.
     */
    var mContextWeak: WeakReference<Context>? =null
    /**
     * Written by getPrintDetailData and printWithPreparedDevice; held weakly, like the context.
     */
    var mPrintMultipleListener: WeakReference<PrintMultipleListener>? = null

    /**
     * Default for the showSuccessToast parameter of printShare and printBluetooth when a caller
     * omits it; each entry point overwrites it through resetPrintSessionState.
     */
    private var printSessionShowSuccessToast: Boolean = true

    /**
     * Per-print state shared by the callbacks of both channels, so that one print run reports its
     * success and its print count once even when Bluetooth and WiFi both finish.
     */
    class PrintCallSession(
        val showSuccessToast: Boolean,
    ) {
        /**
         * compareAndSet on this flag lets only the first caller of addPrintTimes report, even if
         * both channels complete at the same moment.
         */
        val addPrintTimesHandled = AtomicBoolean(false)
        /**
         * Same first-caller-wins guard for notifyPrintSuccessOnce.
         */
        val successNotified = AtomicBoolean(false)
    }

    /**
     * key "device_list_" + 用户信息
     */
    fun getDeviceListKey(): String {
        // Scopes the cached printer list to the current user, e.g. an only-key "abc" gives
        // "device_list_abc", so switching users never reads another user's list.
        return "device_list_" + MUserManager.getOnlyKey()
    }

    private fun resetPrintSessionState(showSuccessToast: Boolean = true) {
        printSessionShowSuccessToast = showSuccessToast
    }

    /** 每个 [session] 仅提示一次打印成功；[invokeCountAdd] 为 true 时回调 [PrintMultipleListener.onWifiPrintCountAdd] */
    internal fun notifyPrintSuccessOnce(
        printMultipleListener: PrintMultipleListener?,
        session: PrintCallSession,
        invokeCountAdd: Boolean = true
    ) {
        // A second or later call on the same session only hides loading; e.g. if Bluetooth and
        // WiFi both succeed, the first call toasts and counts and the second does nothing visible.
        if (!session.successNotified.compareAndSet(false, true)) {
            printMultipleListener?.hideLoading()
            return
        }
        if (session.showSuccessToast) {
            ToastUtils.showToast("打印成功")
        }
        printMultipleListener?.hideLoading()
        // invokeCountAdd defaults to true; callers pass false to suppress the count callback while
        // still getting the toast and hiding loading.
        if (invokeCountAdd) {
            printMultipleListener?.onWifiPrintCountAdd()
        }
    }


    /**
     * Printing entry that discovers printers first: it records context and listener, fixes the
     * toast flag, stamps billType on the request and hands the device list (cached unless empty)
     * to GetPrintDetailDataCallback along with every input, including forceChoosePrinter.
     */
    fun getPrintDetailData(
        mContext: Context, scopeProvider: LifecycleScopeProvider<*>, rxManager: RxManager, billType: Int,
        request: PrintWifiRequest,
        printMultipleListener: PrintMultipleListener?,
        forceChoosePrinter: Boolean = false,
        showSuccessToast: Boolean = true
    ) {
        // Must be stored before any dialog can be shown, because the dialog helpers read only
        // mContextWeak.
        mContextWeak= WeakReference(mContext)
        mPrintMultipleListener=WeakReference(printMultipleListener)
        resetPrintSessionState(showSuccessToast)
        // Written onto the request because printBluetooth and printWifi branch on
        // request.billType, not on a parameter.
        request.billType = billType

        getAllDeviceList(
            scopeProvider,
            rxManager,
            listener = GetPrintDetailDataCallback(billType, request, printMultipleListener, forceChoosePrinter, scopeProvider, rxManager)
        )
    }

    /**
     * The annotation lists the Bluetooth and location permissions and a rejection message; the
     * method body itself only checks the connect permission.
     */
    @Permission(permissions = ["android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_ADVERTISE",
        "android.permission.BLUETOOTH_CONNECT",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION",
    ], rejects = ["app需请求位置权限提供蓝牙搜索服务"])
    private fun runAfterBluetoothPermission(action: () -> Unit) {
        // The action runs only when the connect permission is already granted; otherwise the body
        // does nothing.
        if (MpsUtils.checkBluetoothConnectPermission()) {
            action.invoke()
        }
    }

    /**
     * Wraps the shared completion function in ConnectBluePermissionCallback and defers it behind
     * runAfterBluetoothPermission.
     */
    private fun connectBluePermission(
        printWifiRequest: PrintWifiRequest, printMultipleListener: PrintMultipleListener?,
        scopeProvider: LifecycleScopeProvider<*>, rxManager: RxManager, function: () -> Unit
    ) {
        runAfterBluetoothPermission(
            ConnectBluePermissionCallback(
                printWifiRequest, printMultipleListener, scopeProvider, rxManager, function
            )
        )
    }

    @VisibleForTesting
    internal fun selectedPrinters(bindDataList: List<BindPrintData>?): List<BindPrintData> {
        // isDefault == true treats a null flag as not selected; a null list yields an empty list,
        // never null.
        return bindDataList?.filter { it.isDefault == true } ?: emptyList()
    }

    @VisibleForTesting
    internal fun dispatchPreparedDevice(
        autoPrintSet: AutoPrintSet,
        kmPrinterDeviceList: ArrayList<String>?,
        selected: List<BindPrintData>,
        onReady: (AutoPrintSet, ArrayList<String>?, List<BindPrintData>) -> Unit,
        onCancel: () -> Unit
    ) {
        // Build.VERSION.SDK_INT 31 is Android 12, where BLUETOOTH_CONNECT is a runtime permission;
        // the check only blocks when a default Bluetooth printer is in play.
        if (autoPrintSet.hasBluetoothDef && Build.VERSION.SDK_INT >= 31 && !MpsUtils.checkBluetoothConnectPermission()) {
            // The caller is told to cancel first; the ready path is then handed to
            // DispatchPreparedDeviceCallback behind the permission gate.
            onCancel.invoke()
            runAfterBluetoothPermission(
                DispatchPreparedDeviceCallback(onReady, autoPrintSet, kmPrinterDeviceList, selected)
            )
        } else {
            // With no default Bluetooth printer, an older SDK or the permission already granted,
            // the prepared device is delivered at once.
            onReady.invoke(autoPrintSet, kmPrinterDeviceList, selected)
        }
    }

    /**
     * 重新拉取打印机列表后准备打印设备
     */
    fun preparePrintDevice(
        mContext: Context,
        scopeProvider: LifecycleScopeProvider<*>,
        rxManager: RxManager,
        billType: Int,
        onReady: (AutoPrintSet, ArrayList<String>?, List<BindPrintData>) -> Unit,
        onCancel: () -> Unit
    ) {
        // Stored so that dialogs raised while preparing can find a context.
        mContextWeak = WeakReference(mContext)
        // needReload = true skips the cache, and the fresh list is written back to it on success.
        getAllDeviceList(
            scopeProvider, rxManager, needReload = true,
            listener = PreparePrintDeviceCallback(
                onCancel, billType, onReady, mContext, scopeProvider, rxManager
            )
        )
    }

    /**
     * 使用已准备好的打印设备打印。
     *
     * @param bindLifecycle false 时蓝牙/WiFi 不绑定宿主生命周期
     * @param prefetchedEsc  非 null 时直接走蓝牙 print，不再请求 printWrapping
     */
    fun printWithPreparedDevice(
        mContext: Context,
        scopeProvider: LifecycleScopeProvider<*>?,
        rxManager: RxManager,
        billType: Int,
        request: PrintWifiRequest,
        autoPrintSet: AutoPrintSet,
        kmPrinterDeviceList: ArrayList<String>?,
        printMultipleListener: PrintMultipleListener?,
        showSuccessToast: Boolean = true,
        bindLifecycle: Boolean = true,
        prefetchedEsc: PrintWrappingBean? = null
    ) {
        mContextWeak = WeakReference(mContext)
        mPrintMultipleListener = WeakReference(printMultipleListener)
        resetPrintSessionState(showSuccessToast)
        request.billType = billType
        // showSuccessToast is passed explicitly, so the session uses the caller's value rather
        // than the shared default.
        printShare(
            scopeProvider, rxManager, billType, request, autoPrintSet, kmPrinterDeviceList,
            printMultipleListener, bindLifecycle, prefetchedEsc, showSuccessToast
        )
    }

    @VisibleForTesting
    internal fun collectWifiDeviceIds(bindDataList: ArrayList<BindPrintData>?): ArrayList<String>? {
        // Only WiFi printers marked default are collected; e.g. WiFi default "A", WiFi non-default
        // "B" and Bluetooth default "C" give ["A"].
        val kmPrinterDeviceList = ArrayList<String>()
        bindDataList?.forEach {
            if (it.connectType == Constants.PRINTER_CONNECT_TYPE_WIFI && it.isDefault == true) {
                kmPrinterDeviceList.add(it.printDeviceId)
            }
        }
        // An empty result becomes null, so request.kmPrinterDeviceList is set to null rather than
        // to an empty list.
        return kmPrinterDeviceList.ifEmpty { null }
    }

    /**
     * Both branches below can run for one request; neither one returning stops the other, and each
     * reports errors to the listener on its own.
     */
    internal fun printShare(
        scopeProvider: LifecycleScopeProvider<*>?, rxManager: RxManager, billType: Int, request: PrintWifiRequest,
        autoPrintSet: AutoPrintSet, kmPrinterDeviceList: ArrayList<String>?=null,
        printMultipleListener: PrintMultipleListener?,
        bindLifecycle: Boolean = true,
        prefetchedEsc: PrintWrappingBean? = null,
        showSuccessToast: Boolean = printSessionShowSuccessToast
    ) {
        // A new session per call keeps the once-only flags from carrying over between print runs.
        val session = PrintCallSession(showSuccessToast)
        // Shared with PrintShareSuccessHandler so the completion function can see the Bluetooth
        // outcome.
        val isBluetoothSuccess = AtomicBoolean(false)

        // One completion function serves both branches, so their results meet in the same handler
        // and session.
        val function = PrintShareSuccessHandler(
            isBluetoothSuccess, printMultipleListener, request, session
        )

        if (autoPrintSet.hasBluetoothDef) {
            // Permission missing on Android 12 or later: the request can only be made when a
            // lifecycle scope is available.
            if (Build.VERSION.SDK_INT>=31&&!MpsUtils.checkBluetoothConnectPermission()) {
                // connectBluePermission needs a non-null scopeProvider; without one, or with
                // bindLifecycle off, the attempt fails with a toast instead.
                if (bindLifecycle && scopeProvider != null) {
                    printMultipleListener?.hideLoading()
                    connectBluePermission(
                        request, printMultipleListener, scopeProvider, rxManager, function
                    )
                } else {
                    printMultipleListener?.hideLoading()
                    ToastUtils.showToast("请授予蓝牙权限后重试")
                    printMultipleListener?.onPrintError()
                }
            } else if (!BtUtil.isOpen()) {
                // Bluetooth is switched off: this branch reports an error, but the WiFi branch
                // below still runs if a WiFi default exists.
                printMultipleListener?.hideLoading()
                ToastUtils.showToast("打印失败，请打开蓝牙")
                printMultipleListener?.onPrintError()
            } else {
                // session.showSuccessToast is used so the Bluetooth path follows the same toast
                // choice as the session.
                printBluetooth(
                    request, printMultipleListener, scopeProvider, rxManager, function,
                    bindLifecycle, prefetchedEsc, session.showSuccessToast
                )
            }
        }

        // Evaluated regardless of the Bluetooth outcome, so a default WiFi printer prints even
        // when Bluetooth failed.
        if (autoPrintSet.hasWifiDef) {
            printMultipleListener?.showLoading()
            // Device ids travel on the shared request object; a null list leaves the request
            // without explicit WiFi targets.
            request.kmPrinterDeviceList = kmPrinterDeviceList
            printWifi(
                scopeProvider, rxManager, request,
                PrintShareResultHandler(printMultipleListener, function, session),
                PrintShareErrorHandler(printMultipleListener),
                bindLifecycle=bindLifecycle
            )
        }

        // Only defaults count here: printers that are bound but none marked default still end in
        // an error.
        if (!(autoPrintSet.hasBluetoothDef || autoPrintSet.hasWifiDef)) {
            printMultipleListener?.hideLoading()
            printMultipleListener?.onPrintError()
        }
    }

    internal fun printBluetooth(
        printWifiRequest: PrintWifiRequest,
        printMultipleListener: PrintMultipleListener?,
        scopeProvider: LifecycleScopeProvider<*>?,
        rxManager: RxManager,
        function: () -> Unit,
        bindLifecycle: Boolean = true,
        prefetchedEsc: PrintWrappingBean? = null,
        showSuccessToast: Boolean = printSessionShowSuccessToast
    ) {
        // 开启自定义打印方式
        if (Constants.useCustomPrintType &&
            printWifiRequest.billType != 24 && printWifiRequest.billType != 2 && (printWifiRequest.billType != 1 || printWifiRequest.id != null)
        ) {
            // The custom path is taken only when useCustomPrintType is on, billType is neither 24
            // nor 2, and billType 1 has a non-null id; e.g. billType 1 with id null goes to
            // printBluetoothAfter instead.
            printMultipleListener?.showLoading()
            // Adapts the shared completion function and the listener into the listener expected by
            // the custom print code.
            val o = PrintBluetoothSuccessListener(function, printMultipleListener)

            // Prefetched ESC data skips the printWrapping request entirely.
            if (prefetchedEsc != null) {
                printBluetoothStartCustomPrint(
                    o, printWifiRequest, showSuccessToast, prefetchedEsc
                )
            } else {
                // Otherwise the ESC data is fetched first, and printing starts in
                // PrintBluetoothBeanCallback once it arrives.
                printGetEsc(
                    scopeProvider, rxManager, printWifiRequest,
                    PrintBluetoothBeanCallback(o, printWifiRequest, showSuccessToast),
                    PrintBluetoothErrorCallback(
                        printMultipleListener
                    ), bindLifecycle
                )
            }

        } else {
            // Bill types outside the custom path are left to the listener's own Bluetooth
            // handling.
            printMultipleListener?.printBluetoothAfter()
        }
    }

    internal fun printBluetoothStartCustomPrint(
        o: PrintSuccessListener,
        printWifiRequest: PrintWifiRequest,
        showSuccessToast: Boolean,
        bean: PrintWrappingBean?
    ) {
        // A null bean passes null info, copies and interval straight through; the fixed false flag
        // is the same on every call.
        PrintCustomCodeUtils.printProductCodeBean(
            bean?.printInfo,
            o, printWifiRequest.billType, bean?.copies, bean?.printInterval,
            false, showSuccessToast
        )
    }

    /** 每个 [session] 仅上报一次打印次数 */
    @VisibleForTesting
    internal fun addPrintTimes(
        printWifiRequest: PrintWifiRequest, printMultipleListener: PrintMultipleListener?,
        session: PrintCallSession
    ) {
        // A repeat call for the same session only hides loading, so the count is reported once
        // even when both channels succeed.
        if (!session.addPrintTimesHandled.compareAndSet(false, true)) {
            printMultipleListener?.hideLoading()
            return
        }
        // The count is reported from the request's own data, and the outcome goes to
        // AddPrintTimesCallback together with the session.
        PrintCountHelper.reportForRequest(
            printWifiRequest,
            AddPrintTimesCallback(printMultipleListener, session)
        )
    }



    /**
     * 获取所有打印机
     * @param needReload 传 true 才拉取接口；否则优先读缓存，无缓存再拉取
     */
    fun getAllDeviceList(
        scopeProvider: LifecycleScopeProvider<*>, rxManager: RxManager,
        needReload: Boolean? = false,
        listener: ((ArrayList<BindPrintData>?)->Unit)?) {

        // Both null and false read the cache first; only an explicit true forces the network.
        if (needReload != true) {
            val listLocal = getDeviceListKey()
            try {
                // The same string serves as both store id and key.
                val get = KVUtils.get().getParcelable(listLocal, listLocal, BindPrintDataList::class.java)
                // An empty cached list counts as missing and falls through to the network fetch.
                get?.list?.takeIf { it.isNotEmpty() }?.let { cached ->
                    listener?.invoke(cached)
                    // A cache hit returns here, so no request is made and the cache is not
                    // refreshed.
                    return
                }
            } catch (e: Throwable) {
                // Any failure while reading, such as a list that cannot be unparcelled, clears the
                // entry and falls through to a fresh fetch.
                KVUtils.get().clear(listLocal)
            }
        }
        val disposable = MyRetrofit.create
            .getAllDeviceList(AppUtils.getUniquePsuedoID())
            .compose(RxSchedulers.compose())
            .`as`(
                AutoDispose.autoDisposable(
                    scopeProvider
                )
            )
            .subscribe(
                {
                    // The key is computed again when the response arrives, so the list is stored
                    // under whichever user is current at that moment.
                    val key = getDeviceListKey()
                    KVUtils.get().putParcelable(key, key, BindPrintDataList(list = it.list))
                    listener?.invoke(it.list)
                },
                {
                    // On failure the listener receives null, so every listener must handle a null
                    // list as well as the error toast.
                    ToastUtils.showToast(it.message)
                    listener?.invoke(null)
                })
        // The subscription is tracked by rxManager in addition to being tied to the lifecycle
        // through AutoDispose.
        rxManager.subscribe(disposable)
    }

    fun getAutoPrintSet(
        billType: Int, bindDataList: ArrayList<BindPrintData>?,
        ignoreBillTypeFilter: Boolean = false
    ): AutoPrintSetAndPrinter {
        // ignoreBillTypeFilter keeps every printer; otherwise only printers whose billTypes
        // contains billType remain, and a null billTypes excludes the printer.
        val filtered = if (ignoreBillTypeFilter) {
            bindDataList
        } else {
            bindDataList?.filter { it.billTypes?.contains(billType)==true }
        }
        var hasBluetoothPrinter=false
        var hasBluetoothPrinterDef=false
        var hasWifiPrinter=false
        var hasWifiPrinterDef=false
        filtered?.forEach {
            when(it.connectType){
                Constants.PRINTER_CONNECT_TYPE_BLUETOOTH -> {
                    if (it.isDefault==true){
                        // Side effect: each default Bluetooth printer overwrites the stored device
                        // and printer settings, so with several defaults the last one in the list
                        // wins.
                        BluetoothPrintManager.setDefaultBluetoothDeviceAddress(GlobalApplication.getContext(),it.connectionString)
                        BluetoothPrintManager.setDefaultBluetoothDeviceName(GlobalApplication.getContext(),it.printDeviceName)
                        PrintSetUtils.setPrinterName(it.printDeviceName ?: "")
                        // A null printerType falls back to "2" before conversion to Int.
                        PrintSetUtils.setPrinterUseType((it.printerType ?: "2").toInt())
                        // The stored remark is the text after the last '#': "a#b#c" gives "c",
                        // while "abc" splits to one element and gives "".
                        val arrayDesc:List<String>? = it.remark?.split("#")
                        PrintSetUtils.setPrinterRemark(
                            if (arrayDesc?.isNotEmpty() == true && arrayDesc.size > 1) {
                                arrayDesc[arrayDesc.size-1]
                            } else {
                                ""
                            }
                        )
                        hasBluetoothPrinterDef=true
                    }
                    // Set for any Bluetooth printer, default or not; the Def flags are set only
                    // for defaults.
                    hasBluetoothPrinter=true
                }
                Constants.PRINTER_CONNECT_TYPE_WIFI -> {
                    if (it.isDefault==true){
                        hasWifiPrinterDef=true
                    }
                    hasWifiPrinter=true
                }
            }

        }

        // Null when bindDataList is null, so callers receive the flags together with a possibly
        // null filtered list.
        return AutoPrintSetAndPrinter(
            AutoPrintSet(
                hasBluetoothPrinter,
                hasBluetoothPrinterDef,
                hasWifiPrinter,
                hasWifiPrinterDef
            ),
            filtered as ArrayList<BindPrintData>?
        )
    }

    /**
     * WiFi 打印
     * @param onError 请求失败时回调
     */
    fun printWifi(
        scopeProvider: LifecycleScopeProvider<*>?,
        rxManager: RxManager,
        request: PrintWifiRequest,
        listener: ((List<WifiPrintRespItem>?)->Unit)?,
        onError: (() -> Unit)? = null,
        bindLifecycle: Boolean = true
    ) {
        // The tenant is stamped on the request before sending, overwriting any value already
        // there.
        request.tenantId= MUserManager.getTenantId()
        // This mutates the shared request: after a WiFi print, a billType 1 request without an id
        // carries 32 for any later reader.
        if (request.billType==1&&request.id==null) {
            request.billType=32
        }
        val disposable = MyRetrofit.create
            .printWifi(request)
            .compose(RxSchedulers.compose())
            .let { flow ->
                if (bindLifecycle && scopeProvider != null) {
                    flow.`as`(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe(
                            {
                                // A null response or null data reaches the listener as null.
                                listener?.invoke(it?.data?.kmPrintResultVOList)
                            },
                            {
                                // onError runs before the toast, so the caller can hide loading
                                // first.
                                onError?.invoke()
                                ToastUtils.showToast(it.message)
                            }
                        )
                } else {
                    flow.subscribe(
                        {
                            listener?.invoke(it?.data?.kmPrintResultVOList)
                        },
                        {
                            onError?.invoke()
                            ToastUtils.showToast(it.message)
                        }
                    )
                }
            }
        rxManager.subscribe(disposable)
    }
    fun printGetEsc(
        scopeProvider: LifecycleScopeProvider<*>?,
        rxManager: RxManager,
        request: PrintWifiRequest,
        listener: ((PrintWrappingBean?)->Unit)?,
        onError: (() -> Unit)? = null,
        bindLifecycle: Boolean = true
    ) {
        // The printer type and name come from the settings that getAutoPrintSet writes for the
        // default Bluetooth printer, so those settings must be in place before this call.
        request.tenantId= MUserManager.getTenantId()
        request.printerType=PrintSetUtils.getPrinterUseType()
        request.printDeviceName =  PrintSetUtils.getPrinterName() //获取蓝牙打印机名称
        val disposable=  MyRetrofit.create
            .printWrapping(request)
            .compose(RxSchedulers.compose())
            .let { flow ->
                if (bindLifecycle && scopeProvider != null) {
                    flow.`as`(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe(
                            { listener?.invoke(it) },
                            {
                                onError?.invoke()
                                ToastUtils.showToast(it.message)
                            }
                        )
                } else {
                    flow.subscribe(
                        { listener?.invoke(it) },
                        {
                            onError?.invoke()
                            ToastUtils.showToast(it.message)
                        }
                    )
                }
            }
        rxManager.subscribe(disposable)
    }

    /**
     * Counts any printer matching the bill type, default or not.
     */
    fun hasPrinterForBillType(bindDataList: ArrayList<BindPrintData>?, billType: Int): Boolean {
        val autoPrintSet = getAutoPrintSet(billType, bindDataList).autoPrintSet
        return autoPrintSet.hasBluetoothPrinter || autoPrintSet.hasWifiPrinter
    }

    @VisibleForTesting
    internal fun resolveForceChoosePrinterList(
        billType: Int,
        bindDataList: ArrayList<BindPrintData>?
    ): ArrayList<BindPrintData>? {
        val allPrinters = bindDataList?.filter {
            it.connectType == Constants.PRINTER_CONNECT_TYPE_BLUETOOTH ||
                it.connectType == Constants.PRINTER_CONNECT_TYPE_WIFI
        } ?: emptyList()

        // A choice is offered only when more than one Bluetooth or WiFi printer is bound: three
        // printers give a list of three, while one or none give null.
        return if (allPrinters.size > 1) {
            ArrayList(allPrinters)
        } else {
            null
        }
    }

    /**
     * 设置打印前检查
     */
    fun printCheck(autoPrintSet: AutoPrintSet, bindDataList: ArrayList<BindPrintData>?, billType: Int, listener: (Boolean)->Unit): Boolean {
        // Returns true only when printing can go on directly; every false return means a dialog or
        // the listener has taken over.
        if (!(autoPrintSet.hasBluetoothPrinter||autoPrintSet.hasWifiPrinter)) {
            if (bindDataList?.isNotEmpty() == true) {
                // Type 3 when printers are bound but none accepts this bill type; type 4 when
                // nothing is bound at all.
                showPrintDialog(type = 3, billType = billType)
            } else {
                showPrintDialog(type = 4, billType = billType)
            }
            return false
        }
        //蓝牙未开启的处理
        if (!BtUtil.isOpen()) {
            // Bluetooth is off while a default Bluetooth printer and some WiFi printer exist: the
            // type 1 dialog offers to continue, and the listener fires only when the dialog
            // reports true.
            if ( autoPrintSet.hasBluetoothDef && autoPrintSet.hasWifiPrinter) {
                showPrintDialog(type = 1, billType = billType) {
                    if (it) {
                        listener.invoke(true)
                    }
                }
                return false
            } else if ( autoPrintSet.hasBluetoothPrinter && !autoPrintSet.hasWifiPrinter) {
                // Only Bluetooth printers are bound and Bluetooth is off, so there is no way to
                // print; the type 2 dialog has no callback.
                showPrintDialog(type = 2, billType = billType)
                return false
            }
        }

        // With no defaults and more than one bound printer in the unfiltered list, the listener is
        // asked to let the user choose.
        if (
            (!autoPrintSet.hasBluetoothDef && !autoPrintSet.hasWifiDef)
            && (bindDataList?.size ?: 0) > 1
        ) {
            listener.invoke(true)
            return false
        }

        // Reached when at least one default exists, or when exactly one printer is bound.
        return true

    }

    /** 弹出选择打印机列表弹窗 */
    @VisibleForTesting
    internal fun showChoosePrinterDialog(
        scopeProvider: LifecycleScopeProvider<*>, rxManager: RxManager, billType: Int,
        printWifiRequest: PrintWifiRequest, bindDataList: ArrayList<BindPrintData>?,
        printMultipleListener: PrintMultipleListener?,
        ignoreBillTypeFilter: Boolean = false
    ) {
        // Nothing is shown when the context has been collected.
        mContextWeak?.get()?.let { mContext->
            val choseDialog = Ref.ObjectRef<ChosePrinterListDialog>()
            // The ObjectRef lets ChoosePrinterLoadHandler hold the dialog even though the dialog
            // is built with that handler as an argument.
            choseDialog.element = ChosePrinterListDialog(
                mContext,
                billType,
                ChoosePrinterSubmitHandler(
                    scopeProvider, rxManager, billType, printWifiRequest,
                    printMultipleListener
                ),
                ChoosePrinterLoadHandler(
                    scopeProvider, rxManager, ignoreBillTypeFilter, billType, choseDialog
                ),
                ignoreBillTypeFilter,
                ChoosePrinterErrorHandler(printMultipleListener)
            ).apply {
                setListData(bindDataList)
                // setCancelable returns a nullable value, so show is skipped when it returns null.
                setCancelable(false)?.show()
            }
        }

    }

    internal fun showPrintDialog(type:Int,billType: Int,listener:((Boolean)->Unit)?=null){
        // Types 2 to 5 keep these default buttons and change only the message.
        var msg=""
        var msgLeft="关闭"
        var msgRight="打印设置"
        when(type){
            1->{
                msg="您未开启蓝牙，无法蓝牙打印，是否使用其他默认设备继续打印？"
                msgLeft="手动选择打印机"
                msgRight="继续默认打印"
            }
            2->{
                msg="请在打开蓝牙或绑定云打印机进行打印"
            }
            3->{
                msg="打印设备暂不允许打印该类型的单据，请前往「打印设置」配置"
            }
            4->{
                msg="无绑定打印机，请前往「打印设置」配置"
            }
            5->{
                msg="打印二维码需使用蓝牙打印机，请前往「打印设置」配置"
            }
            else->{
                // An unknown type blanks both buttons and leaves the message empty, yet a dialog
                // is still shown.
                msgRight=""
                msgLeft=""
            }
        }
        // The dialog is not cancelable, so it closes only through its buttons, which
        // PrintDialogButtonListener handles with the type and the optional listener.
        mContextWeak?.get()?.let {
            PSMsgDialog(it).setMsg(msg)
                .setLeft(msgLeft)
                .setRight(msgRight)
                .setCancelable(false)
                .setBtnOkListener_2(PrintDialogButtonListener(type, listener))
                .show()
        }

    }
}
