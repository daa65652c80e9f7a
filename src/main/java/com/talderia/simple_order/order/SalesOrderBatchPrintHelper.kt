/*
 * Runs one batch of order printing on one or more printers at once, with each printer working
 * through its own copy of the order list one order at a time. submit builds a PrinterJob per
 * config and starts each with printNext, which sends the head order to the cloud, Bluetooth/WiFi
 * or local path. Library and network callbacks then call onOneSuccess to advance the job, or
 * onOneFailure to stop it. Progress is only published after the first printer really starts, and
 * the singleton's shared session state is reset by destroySession once no job is active. Success
 * toasts and failure dialogs are queued on the main thread and shown one at a time. The Bluetooth
 * path fetches the next order's ESC data ahead of time.
 */
package com.talderia.simple_order.order

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.WindowManager

import cn.synerel.dw.bluetoothprinterlib.AutoPrintSet
import cn.synerel.dw.bluetoothprinterlib.PrintCountHelper
import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils
import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetooth
import cn.synerel.dw.bluetoothprinterlib.buletooth.print.PrintQueue

import com.peltafen.common.GlobalApplication
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.AppManager
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.BindPrintData
import com.talderia.core.data.PrintWrappingBean
import com.talderia.core.dialog.BtnMsgSingleListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 销售单批量打印（多打印机并发）。
 *
 * 支持云打印 / 本地打印 / 蓝牙·WiFi 打印。
 *
 * - 多打印机同时打印（每台独立串行）；
 * - 首台打印机真正开始打印后，提示「打印任务已提交」并开始分发进度；
 * - 每打印成功一单回调 [OrderPrintedListener]；
 * - 单台打印机全部完成后提示「[打印机名] 批量打印销售单(N单)成功！」；
 * - 失败时按打印机逐条弹窗提示成败明细；
 * - 执行中不可重复发起打印。
 */
object SalesOrderBatchPrintHelper {

    private const val TAG = "SalesBatchPrint"
    /**
     * Minimum gap in drainSuccessToasts between two success toasts, so a second printer's toast is
     * not hidden by the first.
     */
    private const val SUCCESS_TOAST_INTERVAL_MS = 2200L

    /**
     * Per-printer state for one session. tasks is this printer's own queue: its head is the order
     * being printed and is removed only on success. totalCount is fixed at submit. active is
     * cleared when the job ends, so late callbacks for that printer are ignored.
     */
    private class PrinterJob(
        val config: PrintConfig,
        val printerName: String,
        val tasks: MutableList<OrderPrintTask>,
        val totalCount: Int,
        var successCount: Int = 0,
        var firstStarted: Boolean = false,
        @Volatile var active: Boolean = true,
        /**
         * 蓝牙预拉取的 ESC：orderId -> ESC。
         * 在当前单打印时异步拉取下一单，避免打印完成后再等待 getEsc。
         */
        val prefetchedEscMap: ConcurrentHashMap<String, PrintWrappingBean> = ConcurrentHashMap(),
        @Volatile var prefetchingOrderId: String? = null,
        /** 当前单等待预拉取 ESC 时记录，预拉取完成后自动续打。 */
        @Volatile var waitingPrefetchOrderId: String? = null
    )

    /**
     * Counts for one failed printer, copied at failure time so the dialog text does not depend on
     * session fields that destroySession later resets.
     */
    private data class FailPrompt(
        val printerName: String,
        val total: Int,
        val success: Int,
        val fail: Int,
        val documentName: String
    )

    /** 单台打印机真实开打进度（用于 UI 提示，不等整机完成）。 */
    fun interface ProgressListener {
        fun onProgress(items: List<Progress>)
    }

    /**
     * current is 0 while the printer has not confirmed a start; after that it is the 1-based order
     * now printing. printerName is empty when only one printer is used.
     */
    data class Progress(
        val printerName: String,
        val current: Int,
        val total: Int,
        val documentName: String
    )

    /**
     * Set in submit and cleared in destroySession. Every callback checks it, so responses that
     * arrive after the session ends do nothing.
     */
    @Volatile
    private var running = false

    /**
     * 本次批量是否真正开始打印。
     * 仅此时才会分发打印进度；getEsc 预备阶段不分发。
     */
    @Volatile
    private var sessionFirstStarted = false

    /**
     * Replaced on each submit and not reset by destroySession, so it keeps the last batch's name
     * between runs.
     */
    private var documentName: String = "销售单"

    /**
     * Bill type passed to PrintCountHelper.report after each cloud print succeeds.
     */
    private var countBillType = PrintCountHelper.BillType.SALE_ORDER

    /** 多台打印机并发时才在名称前展示打印机名（单台保持原有提示文案）。 */
    @Volatile
    private var showPrinterName = false

    /** 本次批量是否用到蓝牙；结束后按配置关闭蓝牙适配器。 */
    @Volatile
    private var usedBluetooth = false

    /**
     * Jobs still running in this session; a job removes itself when it finishes or fails. The
     * copy-on-write list lets callbacks remove a job while other code iterates it.
     */
    private val jobs = CopyOnWriteArrayList<PrinterJob>()
    private val progressListeners = CopyOnWriteArrayList<ProgressListener>()

    /**
     * 每打印成功一单后回调（携带已打印的 orderId），用于刷新状态。
     * 使用 CopyOnWriteArrayList：页面可能在打印回调仍在触发时解绑。
     */
    private val orderPrintedListeners = CopyOnWriteArrayList<OrderPrintedListener>()

    fun interface OrderPrintedListener {
        fun onOrderPrinted(orderId: String)
    }

    /**
     * Loading callback from the caller. It is dropped at the first real print start, so later
     * showLoading callbacks cannot bring the overlay back.
     */
    private var onLoading: ((Boolean) -> Unit)? = null

    /** 批量打印自有的 RxManager，每次批量结束时取消并重建。 */
    private var ownRxManager = RxManager()

    /** 当前批量的 Activity 生命周期 scope（弱引用，避免持有页面）。 */
    private var scopeProviderRef: WeakReference<LifecycleScopeProvider<*>>? = null

    /** Application 级 Context（弱引用），各打印入口统一使用。 */
    private var appContextRef: WeakReference<Context>? = null

    /**
     * 成功 toast 展示后，间隔一段时间再弹下一个成功 toast，
     * 避免前后 toast 过近导致后一个看不见。
     */
    @Volatile
    private var successToastShowing = false

    /** 等待展示的成功 toast 队列（多台完成时串行弹出）。 */
    private val pendingSuccessToasts = ArrayDeque<String>()

    /**
     * Main-thread handler that schedules the next success toast after the interval.
     */
    private val toastHandler = Handler(Looper.getMainLooper())

    /** 失败结果弹窗队列（多台失败时逐台提示，点确定后再展示下一条）。 */
    private val pendingFailPrompts = ArrayDeque<FailPrompt>()

    /**
     * True while a failure dialog waits for its OK click; the queue does not show another until
     * then.
     */
    @Volatile
    private var failDialogShowing = false

    /** 当前失败弹窗所在的 Activity（弱引用），页面销毁后视为弹窗已关闭。 */
    private var failDialogHostRef: WeakReference<Activity>? = null

    /** 当前是否有批量打印任务在执行。 */
    fun isRunning(): Boolean = running

    /** 当前执行中的单据名称；未执行时为 null。 */
    fun runningDocumentName(): String? = if (running) documentName else null

    /** 当前进度快照；未执行时返回空列表。 */
    val progressItems: List<Progress>
        get() = snapshotProgress()

    /**
     * Adding the same listener again is ignored. The current snapshot is delivered at once on the
     * caller's thread, so a page that opens mid-batch sees progress immediately.
     */
    fun addProgressListener(listener: ProgressListener) {
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener)
        }
        listener.onProgress(snapshotProgress())
    }

    fun removeProgressListener(listener: ProgressListener) {
        progressListeners.remove(listener)
    }

    /**
     * Duplicate registrations are ignored, so each printed order reaches a listener once.
     */
    fun addOrderPrintedListener(listener: OrderPrintedListener) {
        if (!orderPrintedListeners.contains(listener)) {
            orderPrintedListeners.add(listener)
        }
    }

    fun removeOrderPrintedListener(listener: OrderPrintedListener) {
        orderPrintedListeners.remove(listener)
    }

    /**
     * Returns an empty list before the session's first real print start, so the ESC preparation
     * stage shows no progress. Finished or failed jobs are already removed from jobs and do not
     * appear.
     */
    private fun snapshotProgress(): List<Progress> {
        if (!running || !sessionFirstStarted) return emptyList()
        return jobs.filter { it.active }.map { job ->
            // 进行中展示当前正在打印的第 N 单（successCount + 1，限制在 1..total）
            val current = if (job.firstStarted) {
                (job.successCount + 1).coerceIn(1, job.totalCount)
            } else {
                // Example: with totalCount 5 and successCount 2 the started branch gives 3. A
                // printer that has not started yet reports 0.
                0
            }
            Progress(
                printerName = displayPrinterName(job),
                current = current,
                total = job.totalCount,
                documentName = documentName
            )
        }
    }

    // ============================================================
    // 公开入口
    // ============================================================

    fun ensureCanStart(): Boolean {
        // submit calls this, and pages can call it before opening a print flow, to block a second
        // batch while one runs.
        if (running) {
            ToastUtils.showToast("打印任务正在执行中，请稍后再发起打印")
            return false
        }
        return true
    }

    /**
     * 发起批量打印。所有打印设备并发执行（每台独立串行）。
     *
     * @param scopeProvider 收集页 Activity Scope；由本 helper 弱引用持有。
     * @param rxManager 兼容旧调用，不再使用。
     */
    @Suppress("UNUSED_PARAMETER")
    fun submit(
        context: Context,
        scopeProvider: LifecycleScopeProvider<*>,
        rxManager: RxManager,
        tasks: List<OrderPrintTask>,
        config: PrintConfig,
        documentName: String = "销售单",
        countBillType: PrintCountHelper.BillType = PrintCountHelper.BillType.SALE_ORDER,
        onLoading: ((Boolean) -> Unit)? = null
    ) {
        // Wraps the single config in a list and delegates, so both entry points share the same
        // checks and setup.
        submit(
            context,
            scopeProvider,
            rxManager,
            tasks,
            listOf(config),
            documentName,
            countBillType,
            onLoading
        )
    }

    @Suppress("UNUSED_PARAMETER")
    fun submit(
        context: Context,
        scopeProvider: LifecycleScopeProvider<*>,
        rxManager: RxManager,
        tasks: List<OrderPrintTask>,
        configs: List<PrintConfig>,
        documentName: String = "销售单",
        countBillType: PrintCountHelper.BillType = PrintCountHelper.BillType.SALE_ORDER,
        onLoading: ((Boolean) -> Unit)? = null
    ) {
        // Both validation failures below return before running is set, so no session state is
        // touched.
        if (!ensureCanStart()) return
        if (tasks.isEmpty()) {
            ToastUtils.showToast("请选择要打印的订单")
            return
        }
        if (configs.isEmpty()) {
            ToastUtils.showToast("请选择打印设备")
            return
        }

        // 批量开始：按需开启蓝牙批量连续打印 + 设置批量任务上下文。
        running = true
        // Cleared so progress stays hidden until some printer confirms a real start.
        sessionFirstStarted = false
        // Example: with two configs each toast, dialog and progress item is prefixed with the
        // printer name; with one config the prefix is empty.
        showPrinterName = configs.size > 1
        // Only Bluetooth-typed configs whose autoPrintSet.hasBluetoothDef is true count here. The
        // flag turns on continuous batch printing now and can close the adapter in destroySession.
        usedBluetooth = configs.any { it is PrintConfig.Bluetooth && it.autoPrintSet.hasBluetoothDef }
        if (usedBluetooth) {
            PrintQueue.setBatchContinuousPrint(true)
        }
        this.documentName = documentName
        this.countBillType = countBillType
        // Drops any jobs left over from an earlier session before the new ones are added.
        jobs.clear()
        // Each printer gets its own mutable copy of all tasks, so every printer prints every
        // order. Example: 3 orders on 2 printers means 6 prints, and each job has totalCount 3.
        configs.forEach {
            jobs.add(
                PrinterJob(
                    config = it,
                    printerName = it.printerName,
                    tasks = tasks.toMutableList(),
                    totalCount = tasks.size
                )
            )
        }
        // Kept as weak references so the batch does not hold the page or context alive. Later
        // print calls may receive null once the page is collected.
        scopeProviderRef = WeakReference(scopeProvider)
        appContextRef = WeakReference(context.applicationContext)
        this.onLoading = onLoading
        Log.i(
            TAG,
            "start batch print, doc=$documentName, orders=${tasks.size}, printers=${configs.size}"
        )
        // Shown for the data preparation stage; confirmJobStarted hides it, or destroySession
        // hides it if no printer ever starts.
        setLoading(true)
        // Starts all printers together. After this, each job advances only through its own
        // callbacks.
        jobs.forEach { printNext(it) }
    }

    /** 由选中的打印设备构建打印配置。 */
    fun deviceConfigsFromSelected(
        selected: List<BindPrintData>,
        printBillType: Int
    ): List<PrintConfig> {
        // Devices whose connectType is neither the Bluetooth nor the WiFi constant are dropped, so
        // the result can be shorter than the selection or empty.
        return selected.mapNotNull { device ->
            val name = device.printDeviceName.orEmpty().ifBlank { "打印机" }
            when (device.connectType) {
                Constants.PRINTER_CONNECT_TYPE_BLUETOOTH -> PrintConfig.Bluetooth(
                    autoPrintSet = AutoPrintSet(true, true, false, false),
                    kmPrinterDeviceList = null,
                    printBillType = printBillType,
                    printerName = name
                )
                // WiFi devices also use the Bluetooth config type, with the device id passed as
                // the only entry in kmPrinterDeviceList.
                Constants.PRINTER_CONNECT_TYPE_WIFI -> PrintConfig.Bluetooth(
                    autoPrintSet = AutoPrintSet(false, false, true, true),
                    kmPrinterDeviceList = arrayListOf(device.printDeviceId),
                    printBillType = printBillType,
                    printerName = name
                )
                else -> null
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        onLoading?.invoke(loading)
    }

    /** 应用级 Context：优先使用本次批量记录的，否则退回全局 Context。 */
    private fun appContext(): Context =
        appContextRef?.get() ?: GlobalApplication.getContext()

    /** 批量结束：取消上一批未完成的请求并重建 ownRxManager。 */
    private fun recreateOwnRxManager() {
        // Unsubscribing cancels in-flight cloud requests and ESC prefetches from the ended batch.
        // runCatching ensures a failure here still leads to a fresh manager.
        runCatching { ownRxManager.unSubscribe() }
        ownRxManager = RxManager()
    }

    /**
     * 彻底结束本次批量：清空残留任务 / 关闭蓝牙批量连续打印 / 重建 ownRxManager。
     * 所有打印机都结束时调用。
     */
    private fun destroySession() {
        Log.i(TAG, "destroy print session, jobs=${jobs.size}")
        // 未进入“已提交打印任务”阶段时，兜底关闭数据预备阶段 loading。
        if (!sessionFirstStarted) {
            setLoading(false)
        }
        // Read before the reset below, because the adapter decision needs the value this session
        // had.
        val hadBluetooth = usedBluetooth
        jobs.clear()
        running = false
        sessionFirstStarted = false
        showPrinterName = false
        usedBluetooth = false
        onLoading = null
        scopeProviderRef = null
        appContextRef = null
        recreateOwnRxManager()
        // 关闭批量连续打印；用过蓝牙且开启多蓝牙配置时关闭蓝牙适配器（全局生效）。
        PrintQueue.setBatchContinuousPrint(false)
        // The adapter is closed only when this batch used Bluetooth and the multi_bluetooth config
        // check passes.
        if (hadBluetooth && MpsUtils.hasConfigCheck("multi_bluetooth")) {
            KmBlebluetooth.getInstance().closeBluetoothAdapter()
        }
        // Called after running is cleared, so listeners receive an empty list and can clear their
        // progress UI.
        dispatchProgress()
    }

    /**
     * The snapshot is taken on the calling thread and delivered on the UI thread. One listener
     * throwing is logged and does not stop the others.
     */
    private fun dispatchProgress() {
        val items = snapshotProgress()
        ThreadUtils.runOnUiThread {
            progressListeners.forEach { listener ->
                runCatching { listener.onProgress(items) }
                    .onFailure { Log.w(TAG, "progress listener failed", it) }
            }
        }
    }

    // ============================================================
    // 执行引擎（每台打印机独立串行）
    // ============================================================

    private fun printNext(job: PrinterJob) {
        // Stops the chain for a job that has already ended or a session that was destroyed while a
        // callback was pending.
        if (!job.active || !running) return
        val task = job.tasks.firstOrNull()
        // No orders remain, so the job is completed through the normal success path.
        if (task == null) {
            finishJobSuccess(job)
            return
        }
        Log.i(TAG, "print next printer=${job.printerName}, orderId=${task.id}, remaining=${job.tasks.size}")
        // 后续单：进入打印前刷新进度（当前第 N 单）。
        // 首单由 [confirmJobStarted] 在回调首次触发时再刷新，保证“打印机真实开始后”才显示进度。
        if (job.firstStarted) dispatchProgress()
        // The when over the sealed config is exhaustive, so each job always enters exactly one
        // print path.
        when (val cfg = job.config) {
            is PrintConfig.Yun -> printYun(job, task, cfg)
            is PrintConfig.Bluetooth -> printBluetooth(job, task, cfg)
            is PrintConfig.Local -> printLocal(job, task, cfg)
        }
    }

    /** 单台打印机已真正开始打印：首次开始时收起 loading 并提示任务已提交（排除 getEsc 预备阶段）。 */
    private fun confirmJobStarted(job: PrinterJob) {
        // This can run several times per job (onPrinterPrint, cloud success, onOneSuccess). Only
        // the session's first call hides loading and shows the submitted tip; every call
        // republishes progress.
        if (!job.active) return
        val firstGlobal = !sessionFirstStarted
        job.firstStarted = true
        if (firstGlobal) {
            sessionFirstStarted = true
            // 收起聚合 loading，再弹轻量提示，之后每台打印机独立回调成败。
            setLoading(false)
            // Cleared so no later callback in any job can reopen the aggregated loading overlay.
            onLoading = null
            showTaskSubmittedTip()
        }
        dispatchProgress()
    }

    /**
     * 批量任务提交成功提示：有前台页面时弹出轻提示框（1.5 秒后自动关闭），否则用 toast 提示。
     */
    private fun showTaskSubmittedTip() {
        // Runs on the UI thread. Without a usable foreground activity, a toast is shown instead of
        // the dialog.
        ThreadUtils.runOnUiThread {
            val activity = resolveHostActivity()
            if (activity == null || activity.isFinishing) {
                ToastUtils.showToast("打印任务已提交")
                return@runOnUiThread
            }
            val dialog = Dialog(activity)
            dialog.setContentView(R.layout.dialog_batch_print_task_submitted)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            dialog.window?.let { window ->
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.setDimAmount(0.4f)
                window.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            // If the dialog cannot be shown, the same message falls back to a toast.
            try {
                dialog.show()
            } catch (e: Throwable) {
                Log.w(TAG, "show task submitted tip failed", e)
                ToastUtils.showToast("打印任务已提交")
                return@runOnUiThread
            }
            // Closes the tip after 1500 ms; any error while dismissing is ignored.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    if (dialog.isShowing) dialog.dismiss()
                } catch (e: Throwable) {
                }
            }, 1500L)
        }
    }

    /**
     * confirmJobStarted runs first so that a completion without an earlier onPrinterPrint still
     * counts as a start. removeAll drops every task with this id. Example: tasks [A, A, B] with
     * total 3 finish with successCount 2, so no success toast is shown.
     */
    private fun onOneSuccess(job: PrinterJob, orderId: String) {
        if (!running || !job.active) return
        confirmJobStarted(job)
        job.successCount += 1
        job.tasks.removeAll { it.id == orderId }
        notifyOrderPrinted(orderId)
        if (job.tasks.isEmpty()) {
            finishJobSuccess(job)
        } else {
            printNext(job)
        }
    }

    /**
     * Delivered on the UI thread so listeners can update views directly.
     */
    private fun notifyOrderPrinted(orderId: String) {
        ThreadUtils.runOnUiThread {
            orderPrintedListeners.forEach {
                runCatching { it.onOrderPrinted(orderId) }
                    .onFailure { e ->
                        // 页面 onDestroy 后打印回调仍可能到达，这里吞掉异常避免崩溃。
                        Log.w(TAG, "onOrderPrinted failed (page may be destroyed)", e)
                    }
            }
        }
    }

    /**
     * The active check makes this idempotent, because both printNext and onOneSuccess can reach
     * it.
     */
    private fun finishJobSuccess(job: PrinterJob) {
        if (!job.active) return
        job.active = false
        val total = job.totalCount
        val success = job.successCount
        val doc = documentName
        val pname = displayPrinterName(job)
        Log.i(TAG, "printer job success, printer=${job.printerName}, total=$total, success=$success")
        jobs.remove(job)
        dispatchProgress()
        // The success toast needs every order to have been counted, so a job that ends with fewer
        // successes than totalCount finishes silently.
        if (total > 0 && success >= total) {
            // 单台打印机成功（多台共存时带上打印机名前缀）
            enqueueSuccessToast(formatSuccessToast(pname, doc, total))
        }
        // When the last active job ends, the whole session is torn down.
        if (jobs.none { it.active }) {
            destroySession()
        }
    }

    /**
     * The first failure stops this printer entirely, and its remaining orders count as failed.
     * Example: total 5 with success 2 gives fail 3; coerceAtLeast keeps the value at 0 or above.
     */
    private fun onOneFailure(job: PrinterJob, msg: String? = null) {
        if (!running || !job.active) return
        val total = job.totalCount
        val success = job.successCount
        val fail = (total - success).coerceAtLeast(0)
        val doc = documentName
        val pname = displayPrinterName(job)
        Log.i(TAG, "printer job failed, printer=${job.printerName}, total=$total, success=$success, fail=$fail, msg=$msg")
        job.active = false
        jobs.remove(job)
        dispatchProgress()
        enqueueFailPrompt(FailPrompt(pname, total, success, fail, doc))
        if (jobs.none { it.active }) {
            destroySession()
        }
    }

    /** 仅多台打印机并发时才在名称前展示打印机名，单台无需。 */
    private fun displayPrinterName(job: PrinterJob): String =
        if (showPrinterName) job.printerName else ""

    /**
     * Example: printer "P1", document name 销售单, total 3 gives "P1 批量打印销售单(3单)成功！"; with a blank
     * name only the message is returned.
     */
    private fun formatSuccessToast(printerName: String, documentName: String, total: Int): String {
        val msg = "批量打印${documentName}(${total}单)成功！"
        return if (printerName.isBlank()) msg else "$printerName $msg"
    }

    /**
     * The deques are not thread-safe, so they are touched only inside UI-thread runnables.
     */
    private fun enqueueSuccessToast(message: String) {
        ThreadUtils.runOnUiThread {
            pendingSuccessToasts.add(message)
            drainSuccessToasts()
        }
    }

    /**
     * Shows one toast, then after SUCCESS_TOAST_INTERVAL_MS clears the flag and recurses to show
     * the next queued one.
     */
    private fun drainSuccessToasts() {
        if (successToastShowing) return
        val msg = pendingSuccessToasts.poll() ?: return
        successToastShowing = true
        ToastUtils.showToast(msg)
        toastHandler.postDelayed({
            successToastShowing = false
            drainSuccessToasts()
        }, SUCCESS_TOAST_INTERVAL_MS)
    }

    /**
     * 失败提示排队展示：逐台弹出 PSMsgDialog（成功N单 / 失败N单），点确定后再展示下一条。
     */
    private fun enqueueFailPrompt(prompt: FailPrompt) {
        // Queued on the UI thread for the same reason as the success toasts.
        ThreadUtils.runOnUiThread {
            pendingFailPrompts.add(prompt)
            drainFailPrompts()
        }
    }

    private fun drainFailPrompts() {
        // Shows one fail dialog at a time. A dialog whose host page is gone no longer counts.
        if (failDialogShowing) {
            val host = failDialogHostRef?.get()
            if (host != null && !host.isFinishing && !host.isDestroyed) return
            // If the host page is gone, the OK click can never arrive, so the flag is reset here
            // to keep later prompts from being blocked forever.
            failDialogShowing = false
        }
        val prompt = pendingFailPrompts.poll() ?: return
        failDialogShowing = true
        showFailDialog(prompt)
    }

    /**
     * Shows one failure dialog on the current foreground activity and records it as the host that
     * drainFailPrompts checks.
     */
    private fun showFailDialog(prompt: FailPrompt) {
        val activity = resolveHostActivity()
        val msg = buildFailSummaryMsg(
            printerName = prompt.printerName,
            total = prompt.total,
            success = prompt.success,
            fail = prompt.fail,
            documentName = prompt.documentName
        )
        // 无前台 Activity 时退化为 toast（带失败明细），并保证 failDialogShowing 复位、队列继续
        if (activity == null || activity.isFinishing) {
            // The colored message goes to the toast queue as plain text, then the next queued
            // prompt is tried at once.
            enqueueSuccessToast(msg.toString())
            failDialogShowing = false
            drainFailPrompts()
            return
        }
        // Stored so drainFailPrompts can tell whether this dialog's page still exists.
        failDialogHostRef = WeakReference(activity)
        PSMsgDialog(activity)
            .setTitle("打印失败提示")
            .setMsg(msg)
            .setSingle("确定")
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)
            .setBtnSingleListener(object : BtnMsgSingleListener {
                // Frees the slot and shows the next printer's failure prompt, if one is queued.
                override fun onBtnOkClick() {
                    // 关闭当前弹窗后，继续展示队列中下一台打印机失败提示
                    failDialogShowing = false
                    drainFailPrompts()
                }
            })
            .show()
    }

    /**
     * 构建失败提示文案（SpannableString，成功数绿色 / 失败数红色）。
     * 格式：「[打印机名] 批量打印销售单(N单)\n\n成功x单，失败y单」。
     */
    private fun buildFailSummaryMsg(
        printerName: String,
        total: Int,
        success: Int,
        fail: Int,
        documentName: String
    ): CharSequence {
        // The printer-name prefix appears only when more than one printer is used, matching the
        // success toast.
        val head = if (printerName.isBlank()) {
            "批量打印${documentName}(${total}单)"
        } else {
            "$printerName 批量打印${documentName}(${total}单)"
        }
        val okPart = "成功" + success + "单"
        val failPart = "失败" + fail + "单"
        val raw = "$head\n\n" + okPart + "，" + failPart
        val ssb = SpannableString(raw)
        // The application context is used for colors, so the text can be built even when no
        // activity is available.
        val ctx = GlobalApplication.getContext()
        val okColor = UIUtils.getColor(ctx, R.color.color_00D212)
        val failColor = UIUtils.getColor(ctx, R.color.color_FE3D43)
        // The span covers the first occurrence of each count text. Example: success 2 and fail 3
        // color "成功2单" green and "失败3单" red.
        val okIdx = raw.indexOf(okPart)
        if (okIdx >= 0) {
            ssb.setSpan(ForegroundColorSpan(okColor), okIdx, okIdx + okPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val failIdx = raw.indexOf(failPart)
        if (failIdx >= 0) {
            ssb.setSpan(ForegroundColorSpan(failColor), failIdx, failIdx + failPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return ssb
    }

    // ----------------------------------------------------------
    // 各打印方式的单单执行
    // ----------------------------------------------------------

    /** 当前应该用于弹 Dialog 的 Activity（AppManager 维护的当前前台页面）。 */
    private fun resolveHostActivity(): Activity? =
        runCatching { AppManager.getAppManager().currentActivity() }.getOrNull()

    /**
     * A new listener per order, bound to the job and order id. It translates library callbacks
     * into progress, success or failure for that printer only.
     */
    private fun printListener(job: PrinterJob, taskId: String): PrintMultipleListener =
        object : PrintMultipleListener {
            // Loading is shown again only during preparation; after the first real start,
            // onLoading is null and confirmJobStarted owns the UI.
            override fun showLoading() {
                // 数据预备阶段保持 loading；真正开始打印后由 [confirmJobStarted] 收起。
                if (!sessionFirstStarted) setLoading(true)
            }

            // This callback ends the printer's whole job as a failure.
            override fun printBluetoothAfter() {
                onOneFailure(job, "当前打印方式暂不支持批量打印")
            }

            // Marks the job as started, then starts the next order's ESC fetch while this one
            // prints.
            override fun onPrinterPrint() {
                // 数据已提交给打印机：确认本台已开始打印。
                confirmJobStarted(job)
                // 预拉取下一单 ESC，缩短当前单打印完成到下一单开始的间隔。
                prefetchNextBluetoothEscIfNeeded(job)
            }

            // 打印机完成一单：按该打印机自己的节奏推进；打印失败由 onPrintError 结束本台打印。
            override fun onWifiPrintCountAdd() = onOneSuccess(job, taskId)

            // Any print error stops this printer's remaining orders; other printers continue.
            override fun onPrintError() = onOneFailure(job, null)
            override fun hideLoading() {}
        }

    // ---------------- 云打印 ----------------

    private fun printYun(job: PrinterJob, task: OrderPrintTask, cfg: PrintConfig.Yun) {
        // Builds the cloud print request from the order and template.
        val param = HashMap<String, Any?>()
        param["id"] = task.id
        param["storeId"] = task.storeId
        param["printTemplateId"] = cfg.templateId
        param["billType"] = cfg.billType

        // Only the custom endpoint receives a target deviceId.
        val observable = if (cfg.useCustom) {
            param["deviceId"] = cfg.deviceId
            MyRetrofit.create.yunCustomPrintOrder(param as HashMap<String, Any>)
        } else {
            MyRetrofit.create.yunPrintOrder(param as HashMap<String, Any>)
        }

        // Owned by ownRxManager, so destroySession cancels it. On success the job is confirmed
        // started, the print count is reported, and the report callback then marks the order done.
        // An error ends the job and falls back to a generic message when the error has none.
        ownRxManager.subscribe(
            observable
                .compose(RxSchedulers.compose())
                .subscribe(
                    {
                        // 云打印接口成功即视为真实开打
                        confirmJobStarted(job)
                        // 上报打印次数后记为本单成功并推进下一单
                        PrintCountHelper.report(task.id, countBillType) { onOneSuccess(job, task.id) }
                    },
                    { e -> onOneFailure(job, e.message ?: "打印失败") }
                )
        )
    }

    // ---------------- 蓝牙 / WiFi 打印 ----------------

    /**
     * 蓝牙 / WiFi 打印。
     *
     * 优先使用已预拉取的 ESC；若本单 ESC 正在预拉取，则等待其完成后续打；否则直接打印。
     */
    private fun printBluetooth(job: PrinterJob, task: OrderPrintTask, cfg: PrintConfig.Bluetooth) {
        // remove consumes the cached entry, so each prefetched ESC is used for only one print.
        val prefetched = job.prefetchedEscMap.remove(task.id)
        if (prefetched != null) {
            Log.i(TAG, "use prefetched esc, orderId=${task.id}")
            startBluetoothPrint(job, task, cfg, prefetched)
            return
        }
        // The ESC for this order is still being fetched. The job is parked here, and the prefetch
        // callback resumes it through startBluetoothPrint or resumeWaitingBluetoothPrint.
        if (job.prefetchingOrderId == task.id) {
            Log.i(TAG, "wait prefetched esc, orderId=${task.id}")
            job.waitingPrefetchOrderId = task.id
            return
        }
        // No prefetch applies, so the library fetches the ESC data itself.
        startBluetoothPrint(job, task, cfg, null)
    }

    private fun startBluetoothPrint(
        job: PrinterJob,
        task: OrderPrintTask,
        cfg: PrintConfig.Bluetooth,
        prefetchedEsc: PrintWrappingBean?
    ) {
        // Only the order id and store id are filled; all other request fields are passed as null.
        val billData = PrintWifiRequest(
            null,
            task.id,
            task.storeId,
            null,
            null, null, null, null, null, null, null, null, null, null, null, null, null
        )
        // 提前预拉下一条，缩短单间等待。
        prefetchNextBluetoothEscIfNeeded(job)
        // Toasts and lifecycle binding are turned off because this helper shows its own messages
        // and cancels work through ownRxManager.
        PrintWifiUtils.printWithPreparedDevice(
            appContext(),
            scopeProviderRef?.get(),
            ownRxManager,
            cfg.printBillType,
            billData,
            cfg.autoPrintSet,
            cfg.kmPrinterDeviceList,
            printListener(job, task.id),
            showSuccessToast = false,
            bindLifecycle = false,
            prefetchedEsc = prefetchedEsc
        )
    }

    /**
     * 预拉取：打印当前单时，异步拉取下一单 ESC，成功后缓存或直接续打正在等待的单。
     * 仅蓝牙打印 + 自定义打印开启时生效。
     */
    private fun prefetchNextBluetoothEscIfNeeded(job: PrinterJob) {
        // Runs only for active Bluetooth jobs with the custom print type enabled and a Bluetooth
        // default set.
        if (!running || !job.active) return
        val cfg = job.config as? PrintConfig.Bluetooth ?: return
        if (!Constants.useCustomPrintType) return
        if (!cfg.autoPrintSet.hasBluetoothDef) return

        // Index 1 is the next order because index 0 is the one printing now. Example: tasks [A, B,
        // C] while A prints leads to prefetching B.
        val nextTask = job.tasks.getOrNull(1) ?: return
        // Both startBluetoothPrint and onPrinterPrint call this, so cached or in-flight ids are
        // skipped to avoid a second request.
        if (job.prefetchedEscMap.containsKey(nextTask.id)) return
        if (job.prefetchingOrderId == nextTask.id) return
        job.prefetchingOrderId = nextTask.id

        val billData = PrintWifiRequest(
            null,
            nextTask.id,
            nextTask.storeId,
            null,
            null, null, null, null, null, null, null, null, null, null, null, null, null
        ).apply { billType = cfg.printBillType }

        Log.i(TAG, "prefetch esc start, orderId=${nextTask.id}")
        // The request goes through ownRxManager, so ending the session cancels it.
        PrintWifiUtils.printGetEsc(
            scopeProviderRef?.get(),
            ownRxManager,
            billData,
            listener = { bean ->
                if (!running || !job.active) return@printGetEsc
                if (job.prefetchingOrderId == nextTask.id) {
                    job.prefetchingOrderId = null
                }
                val esc = bean?.printInfo
                if (bean != null && !esc.isNullOrBlank()) {
                    // The job is already parked on this order, so it prints at once with the new
                    // ESC instead of caching it.
                    if (job.waitingPrefetchOrderId == nextTask.id) {
                        job.waitingPrefetchOrderId = null
                        Log.i(TAG, "prefetch esc ready while waiting, print orderId=${nextTask.id}")
                        startBluetoothPrint(job, nextTask, cfg, bean)
                    } else {
                        job.prefetchedEscMap[nextTask.id] = bean
                        Log.i(TAG, "prefetch esc cached, orderId=${nextTask.id}")
                    }
                } else {
                    // An empty ESC is not cached. A waiting job resumes with null, which makes the
                    // print path fetch the ESC itself.
                    Log.w(TAG, "prefetch esc empty, orderId=${nextTask.id}")
                    resumeWaitingBluetoothPrint(job, nextTask, cfg, null)
                }
            },
            onError = {
                if (job.prefetchingOrderId == nextTask.id) {
                    job.prefetchingOrderId = null
                }
                Log.w(TAG, "prefetch esc failed, orderId=${nextTask.id}")
                resumeWaitingBluetoothPrint(job, nextTask, cfg, null)
            },
            bindLifecycle = false
        )
    }

    /**
     * Does nothing unless the job is parked on this exact order. The wait mark is cleared before
     * the running check, so a later session cannot inherit it.
     */
    private fun resumeWaitingBluetoothPrint(
        job: PrinterJob,
        task: OrderPrintTask,
        cfg: PrintConfig.Bluetooth,
        prefetchedEsc: PrintWrappingBean?
    ) {
        if (job.waitingPrefetchOrderId != task.id) return
        job.waitingPrefetchOrderId = null
        if (!running || !job.active) return
        startBluetoothPrint(job, task, cfg, prefetchedEsc)
    }

    // ---------------- 本地打印机 ----------------

    private fun printLocal(job: PrinterJob, task: OrderPrintTask, cfg: PrintConfig.Local) {
        // Uses the known template and reuses the last printer for each order, with the same
        // listener wiring as the Bluetooth path.
        LocalPrintHelper.printWithKnownTemplate(
            mContext = appContext(),
            scopeProvider = scopeProviderRef?.get(),
            rxManager = ownRxManager,
            orderId = task.id,
            storeId = task.storeId,
            tenantId = task.tenantId,
            billType = cfg.billType,
            templateId = cfg.templateId,
            printMultipleListener = printListener(job, task.id),
            showSuccessToast = false,
            reuseLastPrinter = true,
            bindLifecycle = false
        )
    }

    // ============================================================
    // 入参类型（最小字段集，避免依赖具体列表 bean）
    // ============================================================

    data class OrderPrintTask(
        val id: String,
        val storeId: String?,
        val tenantId: String?
    )

    /**
     * 单台打印设备的打印配置。
     *
     * - [Yun]：云打印机（模板 + 是否设备定向）；
     * - [Bluetooth]：蓝牙/WiFi 打印机；
     * - [Local]：本地打印机（已知模板）。
     */
    sealed class PrintConfig {
        /**
         * Used by displayPrinterName for toasts, dialogs and progress when more than one printer
         * is used.
         */
        abstract val printerName: String

        data class Yun(
            val templateId: String,
            val deviceId: String?,
            val useCustom: Boolean,
            val billType: Int = 1,
            override val printerName: String = ""
        ) : PrintConfig()

        /**
         * deviceConfigsFromSelected builds this type for both Bluetooth and WiFi devices; only
         * kmPrinterDeviceList and the AutoPrintSet flags differ.
         */
        data class Bluetooth(
            val autoPrintSet: AutoPrintSet,
            val kmPrinterDeviceList: ArrayList<String>?,
            val printBillType: Int = 1,
            override val printerName: String = ""
        ) : PrintConfig()

        data class Local(
            val templateId: String,
            val billType: Int = 1,
            override val printerName: String = ""
        ) : PrintConfig()
    }
}
