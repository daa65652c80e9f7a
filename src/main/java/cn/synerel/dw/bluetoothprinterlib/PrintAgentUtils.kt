/*
 * Sends print jobs to a print agent on a computer whose IP is kept in a key-value setting, using
 * plain HTTP with JSON on port 27681. A print call first checks the saved IP and the URL. It then
 * calls GET /api/health on a background thread and loads GET /api/printers. It picks a printer
 * (the last one used, the only one, or one the user chooses in a dialog) and posts the job to
 * /api/printers/print. Blocking network calls run through ThreadUtils.runOnBackThread, and their
 * results are posted back with runOnUiThread, where the listener's loading, error and success
 * callbacks fire. The remembered printer ID and a weak context reference live in this singleton
 * and are shared by every call in the process.
 */
package cn.synerel.dw.bluetoothprinterlib

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltafen.common.http.RxManager
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.LocalPrintRenderParams
import com.talderia.core.data.PrintAgentHealth
import com.talderia.core.data.PrintAgentPrintRequest
import com.talderia.core.data.PrintAgentPrinter
import com.talderia.core.data.PrintAgentResponse
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.ChoseLocalPrinterListDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.JumpUtil
import com.uber.autodispose.lifecycle.LifecycleScopeProvider
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * Because this is a singleton, lastSelectedPrinterId survives from one print call to the next for
 * the life of the process.
 */
object PrintAgentUtils {
    private const val TAG = "PrintAgentUtils"
    /**
     * One Gson instance is shared for logging request bodies and for parsing every agent response.
     */
    private val gson = Gson()

    private var mContextWeak: WeakReference<Context>? = null

    /** 上次选择的打印机ID（用于复用打印机选择） */
    private var lastSelectedPrinterId: String? = null

    fun getSavedIp(): String? {
        // A blank stored value becomes null. For example, "  " trims to "", which takeIf rejects,
        // so callers only need a null-or-empty check.
        val ip = KVUtils.get().getString("kBaseSetting_printLocalPrinterIPKey", "")
        return ip?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun hasSavedIp(): Boolean = !getSavedIp().isNullOrEmpty()

    fun getBaseUrl(ip: String): String = "http://${ip.trim()}:27681"

    /**
     * 判断本地打印是否可用（无 Toast）
     * 条件：SP 中已保存 IP 且 GET /api/health 返回 status=ok
     */
    fun checkLocalPrintAvailable(listener: (Boolean) -> Unit) {
        // With no saved IP, the listener gets false at once on the caller's thread, and no network
        // request is made.
        val ip = getSavedIp()
        if (ip.isNullOrEmpty()) {
            Log.i(TAG, "本地打印不可用: 未配置电脑IP")
            listener(false)
            return
        }
        // The health check blocks, so it runs off the UI thread. The answer is always posted back
        // to the UI thread before the listener runs.
        ThreadUtils.runOnBackThread {
            val healthUrl = "${getBaseUrl(ip)}/api/health"
            Log.i(TAG, "开始检测本地打印 Agent: GET $healthUrl")
            val error = checkHealthSync(ip)
            val available = error == null
            if (available) {
                Log.i(TAG, "本地打印 Agent 可用")
            } else {
                Log.w(TAG, "本地打印 Agent 不可用: $error")
            }
            ThreadUtils.runOnUiThread { listener(available) }
        }
    }

    /**
     * 通过URL打印
     * @param mContext 上下文
     * @param scopeProvider 生命周期
     * @param rxManager RxManager
     * @param url 打印URL
     * @param request 打印请求参数
     * @param printMultipleListener 打印监听器
     * @param showSuccessToast 打印成功后是否弹出“打印成功”Toast（默认 true）
     */
    fun printWithUrl(
        mContext: Context,
        scopeProvider: LifecycleScopeProvider<*>?,
        rxManager: RxManager,
        url: String,
        request: PrintWifiRequest?,
        billType: Int,
        renderParams: LocalPrintRenderParams? = null,
        copies: Int? = null,
        printMultipleListener: PrintMultipleListener?,
        showSuccessToast: Boolean = true,
        reuseLastPrinter: Boolean = false
    ) {
        // 将 context 存储为弱引用，避免内存泄漏
        mContextWeak = WeakReference(mContext)
        
        // These early checks run on the caller's thread before any loading UI appears. They only
        // undo the loading state with hideLoading.
        val ip = getSavedIp()
        if (ip.isNullOrEmpty()) {
            ToastUtils.showToast("请先配置电脑IP地址")
            showIpConfigDialog(mContext)
            printMultipleListener?.hideLoading()
            return
        }

        if (url.isBlank()) {
            ToastUtils.showToast("打印地址无效")
            printMultipleListener?.hideLoading()
            return
        }

        // The URL passed on to the printer selection is this tagged version, not the raw argument.
        val printUrl = appendLocalPrintQuery(url)

        // 先显示加载动画
        printMultipleListener?.showLoading()
        // The request's billType is overwritten here so that the success handler sees the same
        // value as the billType argument.
        request?.billType = billType

        // 在获取数据前先检测电脑代理服务是否可连接
        ThreadUtils.runOnBackThread {
            // Connectivity is checked before the printer list is loaded. A wrong IP therefore gets
            // one specific message instead of a printer-list failure.
            val error = checkHealthSync(ip)
            if (error != null) {
                Log.w(TAG, "本地打印连接失败: $error")
                ThreadUtils.runOnUiThread {
                    printMultipleListener?.hideLoading()
                    ToastUtils.showToast("打印失败，请检查 IP 是否填写正确")
                    printMultipleListener?.onPrintError()
                }
                return@runOnBackThread
            }
            // 连接正常，继续选择打印机
            ThreadUtils.runOnUiThread {
                // This has to run on the UI thread because it may show a selection dialog. Only
                // the URL path is used here; base64Data stays null.
                choosePrinterAndPrint(
                    mContext = mContext,
                    ip = ip,
                    url = printUrl,
                    renderParams = renderParams,
                    copies = copies,
                    printMultipleListener = printMultipleListener,
                    request = request,
                    billType = billType,
                    showSuccessToast = showSuccessToast,
                    reuseLastPrinter = reuseLastPrinter
                )
            }
        }
    }

    /**
     * Adds localPrint=1 before any fragment. For example, "h/p?a=1#x" becomes
     * "h/p?a=1&localPrint=1#x", and "h/p" becomes "h/p?localPrint=1". If "localPrint=" appears
     * anywhere in the URL, it is returned unchanged.
     */
    private fun appendLocalPrintQuery(url: String): String {
        if (url.contains("localPrint=")) {
            return url
        }

        val hashIndex = url.indexOf('#')
        val basePart = if (hashIndex >= 0) url.substring(0, hashIndex) else url
        val hashPart = if (hashIndex >= 0) url.substring(hashIndex) else ""
        val separator = if (basePart.contains("?")) "&" else "?"
        return "$basePart${separator}localPrint=1$hashPart"
    }

    /**
     * @param reuseLastPrinter false（默认）= 不复用；true = 优先复用上次打印机
     */
    private fun choosePrinterAndPrint(
        mContext: Context,
        ip: String,
        url: String? = null,
        base64Data: String? = null,
        renderParams: LocalPrintRenderParams? = null,
        copies: Int? = null,
        printMultipleListener: PrintMultipleListener?,
        request: PrintWifiRequest?,
        billType: Int? = request?.billType,
        showSuccessToast: Boolean = true,
        reuseLastPrinter: Boolean = false
    ) {
        // Loading is shown again here because this method decides when to hide it: before the
        // dialog opens, or on failure.
        printMultipleListener?.showLoading()
        loadPrinters(
            mContext = mContext,
            ip = ip,
            onSuccess = { printers ->
                if (printers.isEmpty()) {
                    printMultipleListener?.hideLoading()
                    ToastUtils.showToast("未获取到可用打印机")
                    printMultipleListener?.onPrintError()
                    return@loadPrinters
                }

                // 复用上次打印机：有记录且上次打印机在本次列表中时直接打印
                if (reuseLastPrinter && !lastSelectedPrinterId.isNullOrEmpty()) {
                    val lastPrinter = printers.firstOrNull {
                        it.id == lastSelectedPrinterId || it.deviceId == lastSelectedPrinterId
                    }
                    if (lastPrinter != null) {
                        submitPrintJob(
                            ip = ip,
                            printer = lastPrinter,
                            url = url,
                            base64Data = base64Data,
                            renderParams = renderParams,
                            copies = copies,
                            printMultipleListener = printMultipleListener,
                            request = request,
                            billType = billType,
                            showSuccessToast = showSuccessToast
                        )
                        return@loadPrinters
                    }
                }

                // 只有一个打印机：直接打印，并记录
                if (printers.size == 1) {
                    rememberPrinter(printers[0])
                    submitPrintJob(
                        ip = ip,
                        printer = printers[0],
                        url = url,
                        base64Data = base64Data,
                        renderParams = renderParams,
                        copies = copies,
                        printMultipleListener = printMultipleListener,
                        request = request,
                        billType = billType,
                        showSuccessToast = showSuccessToast
                    )
                    return@loadPrinters
                }

                // 多个打印机：弹选择框（用户主动重新选择，不复用历史）
                printMultipleListener?.hideLoading()
                lateinit var dialog: ChoseLocalPrinterListDialog
                dialog = ChoseLocalPrinterListDialog(
                    mContext,
                    { printer ->
                        rememberPrinter(printer)
                        // Loading was hidden while the dialog was open, so it is shown again
                        // before the job is sent.
                        printMultipleListener?.showLoading()
                        submitPrintJob(
                            ip = ip,
                            printer = printer,
                            url = url,
                            base64Data = base64Data,
                            renderParams = renderParams,
                            copies = copies,
                            printMultipleListener = printMultipleListener,
                            request = request,
                            billType = billType,
                            showSuccessToast = showSuccessToast
                        )
                    },
                    {
                        // This is the dialog's refresh action. A failed reload only shows a toast
                        // and leaves the dialog open with its previous list.
                        dialog.startLoad()
                        loadPrinters(
                            mContext = mContext,
                            ip = ip,
                            onSuccess = { refreshed ->
                                dialog.endLoad()
                                dialog.setListData(refreshed)
                            },
                            onError = { msg ->
                                dialog.endLoad()
                                ToastUtils.showToast(msg)
                            }
                        )
                    }
                )
                dialog.setListData(printers)
                dialog.setCancelable(false)
                dialog.show()
            },
            onError = { msg ->
                printMultipleListener?.hideLoading()
                ToastUtils.showToast(msg)
                printMultipleListener?.onPrintError()
            }
        )
    }

    /**
     * 记录上次选择的打印机ID
     */
    private fun rememberPrinter(printer: PrintAgentPrinter) {
        // A non-blank id is preferred, then a non-blank deviceId. If both are blank, null is
        // stored, which clears any earlier choice.
        lastSelectedPrinterId = printer.id?.takeIf { it.isNotBlank() }
            ?: printer.deviceId?.takeIf { it.isNotBlank() }
    }

    private fun submitPrintJob(
        ip: String,
        printer: PrintAgentPrinter,
        url: String? = null,
        base64Data: String? = null,
        renderParams: LocalPrintRenderParams? = null,
        copies: Int? = null,
        printMultipleListener: PrintMultipleListener?,
        request: PrintWifiRequest?,
        billType: Int?,
        showSuccessToast: Boolean = true
    ) {
        // The same id-then-deviceId preference as rememberPrinter, so the ID sent to the agent
        // matches the one remembered.
        val printerId = printer.id?.takeIf { it.isNotBlank() }
            ?: printer.deviceId?.takeIf { it.isNotBlank() }
        if (printerId.isNullOrEmpty()) {
            printMultipleListener?.hideLoading()
            ToastUtils.showToast("打印机信息无效")
            printMultipleListener?.onPrintError()
            return
        }

        // Either url or base64Data is required. printWithUrl always supplies a non-blank url.
        if (url.isNullOrBlank() && base64Data.isNullOrBlank()) {
            printMultipleListener?.hideLoading()
            ToastUtils.showToast("打印内容为空")
            printMultipleListener?.onPrintError()
            return
        }

        printMultipleListener?.showLoading()
        ThreadUtils.runOnBackThread {
            // Copies come from renderParams.copies first, then the copies argument, then 1. For
            // example, with renderParams null and copies 3, the agent gets 3. printMode is always
            // "custom_esc_p".
            val printRequest = PrintAgentPrintRequest(
                printerId = printerId,
                printerName = printer.displayName().takeIf { it.isNotBlank() },
                url = url?.takeIf { it.isNotBlank() },
                printMode = "custom_esc_p",
                copies = renderParams?.copies ?: copies ?: 1,
                pageWidth = renderParams?.pageWidth,
                pageHeight = renderParams?.pageHeight,
                isPaging = renderParams?.isPaging,
                isPagingNumber = renderParams?.isPagingNumber,
                fontType = renderParams?.fontType,
                pageFontSize = renderParams?.pageFontSize,
                printType = renderParams?.printType,
                renderMode = renderParams?.renderMode,
                templateType = renderParams?.templateType
            )

            // Logs the complete JSON body that is about to be posted.
            Log.i(TAG, "POST /api/printers/print body=${gson.toJson(printRequest)}")

            val errMsg = postPrintSync(ip, printRequest)
            ThreadUtils.runOnUiThread {
                if (errMsg != null) {
                    printMultipleListener?.hideLoading()
                    ToastUtils.showToast(errMsg)
                    printMultipleListener?.onPrintError()
                } else {
                    // Runs only when postPrintSync returned null, meaning a 2xx response with
                    // success true.
                    handlePrintSuccess(request, billType, printMultipleListener, showSuccessToast)
                }
            }
        }
    }

    private fun handlePrintSuccess(
        request: PrintWifiRequest?,
        billType: Int?,
        printMultipleListener: PrintMultipleListener?,
        showSuccessToast: Boolean = true
    ) {
        // onPrinterPrint fires as soon as the agent accepts the job, before any statistics report.
        printMultipleListener?.onPrinterPrint()

        // 如果有打印统计数量的参数，调用统计接口
        val finalBillType = billType ?: request?.billType
        // A statistics report is sent only for known bill types that have identifiers. Types 1, 3
        // and 37 need request.id, and types 38 and 39 need request.ids. For example, type 38 with
        // empty ids skips the report, and type 5 never reports.
        val hasStatistics = request != null && finalBillType != null && when (finalBillType) {
            1, 3, 37 -> !request.id.isNullOrEmpty()
            38, 39 -> !request.ids.isNullOrEmpty()
            else -> false
        }

        if (hasStatistics) {
            // Hiding the loading, the optional toast and onWifiPrintCountAdd all run inside the
            // callback given to PrintCountHelper.reportForRequest, so they wait until that helper
            // invokes it.
            PrintCountHelper.reportForRequest(request) {
                printMultipleListener?.hideLoading()
                if (showSuccessToast) {
                    ToastUtils.showToast("打印成功")
                }
                printMultipleListener?.onWifiPrintCountAdd()
            }
            return
        }

        // This path has no statistics, so the same finishing steps run right away.
        printMultipleListener?.hideLoading()
        if (showSuccessToast) {
            ToastUtils.showToast("打印成功")
        }
        printMultipleListener?.onWifiPrintCountAdd()
    }

    private fun loadPrinters(
        mContext: Context,
        ip: String,
        onSuccess: (List<PrintAgentPrinter>) -> Unit,
        onError: (String) -> Unit
    ) {
        // Turns the Pair from fetchPrintersSync into callbacks on the UI thread. An empty list
        // still counts as success. A failure without a message gets a default text.
        ThreadUtils.runOnBackThread {
            val result = fetchPrintersSync(ip)
            ThreadUtils.runOnUiThread {
                val printers = result.first
                if (printers != null) {
                    onSuccess(printers)
                } else {
                    onError(result.second ?: "获取打印机列表失败")
                }
            }
        }
    }

    // ===== 以下为后台线程上执行的同步网络方法，不可在 UI 线程调用 =====

    /**
     * 检测本地代理服务是否可连接
     * GET /api/health
     * @return 可用返回 null，不可用返回错误描述
     */
    private fun checkHealthSync(ip: String): String? {
        // Returns null only for a 2xx status whose JSON has status "ok". Any other code returns a
        // message that includes the code. An empty body parses to null and is reported as
        // unavailable. Any exception, including bad JSON, returns the generic connection message.
        val baseUrl = "${getBaseUrl(ip)}/api/health"
        try {
            val conn = openConnection(baseUrl, "GET")
            val code = conn.responseCode
            val body = readBody(conn)
            conn.disconnect()

            // The body is cut to 200 characters in the log.
            Log.i(TAG, "GET $baseUrl -> code=$code, body=${body.take(200)}")

            if (code !in 200..299) {
                return "连接电脑打印服务失败($code)"
            }
            val health = gson.fromJson(body, PrintAgentHealth::class.java)
            if (health?.status != "ok") {
                return "电脑打印服务不可用"
            }
        } catch (e: Exception) {
            Log.w(TAG, "GET $baseUrl 失败: ${e.message}", e)
            return "无法连接电脑打印服务，请检查IP与网络"
        }
        return null
    }

    /**
     * 获取打印机列表
     * GET /api/printers
     * @return Pair(数据, 错误信息)，成功时第一项非null，失败时第二项非null
     */
    private fun fetchPrintersSync(ip: String): Pair<List<PrintAgentPrinter>?, String?> {
        // Exactly one side of the Pair is non-null. A successful response with null data becomes
        // an empty list, which the caller reports as "no printers".
        return try {
            val conn = openConnection("${getBaseUrl(ip)}/api/printers", "GET")
            val code = conn.responseCode
            val body = readBody(conn)
            conn.disconnect()

            if (code !in 200..299) {
                return Pair(null, "获取打印机列表失败($code)")
            }

            // A TypeToken is needed because the generic list type would be erased if a plain Class
            // were used.
            val type = object : TypeToken<PrintAgentResponse<List<PrintAgentPrinter>>>() {}.type
            val resp = gson.fromJson<PrintAgentResponse<List<PrintAgentPrinter>>>(body, type)
            if (resp?.success != true) {
                return Pair(null, resp?.message ?: "获取打印机列表失败")
            }
            Pair(resp.data ?: emptyList(), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "获取打印机列表失败")
        }
    }

    /**
     * 提交打印任务
     * POST /api/printers/print
     * @return null 表示成功，非null 为错误信息
     */
    private fun postPrintSync(ip: String, request: PrintAgentPrintRequest): String? {
        return try {
            val conn = openConnection("${getBaseUrl(ip)}/api/printers/print", "POST")
            // doOutput must be set before outputStream is requested. The writer is closed by use
            // before responseCode is read, which completes the request body.
            conn.doOutput = true

            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use {
                it.write(gson.toJson(request))
                it.flush()
            }

            val code = conn.responseCode
            val body = readBody(conn)
            conn.disconnect()

            if (code !in 200..299) {
                // For a non-2xx status, a message parsed from the body is preferred. Otherwise the
                // message shows the code, for example "打印失败(500)" when the body has no message
                // field.
                return parseErrorMessage(body) ?: "打印失败($code)"
            }

            val resp = gson.fromJson<PrintAgentResponse<Any>>(
                body,
                object : TypeToken<PrintAgentResponse<Any>>() {}.type
            )
            // A 2xx status is not enough on its own; the agent's JSON must also say success is
            // true.
            if (resp?.success != true) {
                return resp?.message ?: "打印失败"
            }
            null
        } catch (e: Exception) {
            e.message ?: "打印失败"
        }
    }

    private fun openConnection(url: String, method: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connecting waits up to 10 seconds, and each read waits up to 120 seconds, so a slow
            // agent can hold the background thread that long.
            connectTimeout = 10000
            readTimeout = 120000
            // These JSON headers are set for every request, GET included.
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
    }

    private fun readBody(connection: HttpURLConnection): String {
        // For non-2xx codes the error stream is read. If it is null, getInputStream is tried,
        // which throws for 4xx/5xx codes; the callers' catch blocks turn that into a message. A
        // null stream yields "".
        val stream = (if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: connection.inputStream
        }) ?: return ""

        return BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
            reader.readText()
        }
    }

    private fun parseErrorMessage(body: String): String? {
        // A blank body returns null so that the caller falls back to its message with the status
        // code.
        if (body.isBlank()) return null
        return try {
            gson.fromJson(body, PrintAgentResponse::class.java)?.message
        } catch (e: Exception) {
            // A body that cannot be parsed as JSON is returned as its first 120 characters of raw
            // text.
            body.take(120)
        }
    }

    private fun showIpConfigDialog(mContext: Context) {
        PSMsgDialog(mContext)
            .setMsg("未配置电脑IP地址，是否前往配置？")
            .setLeft("取消")
            .setRight("去配置")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    // The confirm button opens the IP configuration screen. Cancel does nothing
                    // beyond what the dialog does on its own.
                    JumpUtil.jumpPrintIPConfigActivity()
                }

                override fun onBtnCancelClick() {
                }
            })
            .show()
    }
}
