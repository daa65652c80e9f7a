/*
 * Shows a bill preview page in a WebView built here, lets the user share a captured bitmap of it,
 * and prints the bill. Sharing runs prepareAndCaptureShareBitmap, an optional meta recheck,
 * beginShareCapture, fitWebPageToScreen, waitLayoutStableThenCapture and captureDisplayedWebView;
 * finishShareCapture then retries blank images or opens ShareWxDialog. Meta-check state (token,
 * generation, metaBlocked, previewReady, and a 2-second poll while resumed) gates both preview and
 * sharing, and stale meta callbacks are dropped by comparing token and generation. Printing goes
 * through PrintMethodRouter to cloud templates, getPrintDetailData or a local agent, and cloud
 * failures fall back to getPrintDetailData.
 */
package com.talderia.simple_order.order

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import cn.synerel.dw.bluetoothprinterlib.PrintCountHelper
import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils

import com.alibaba.ha.adapter.service.tlog.TLogService
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.base.BasePrintActivity
import com.talderia.core.constants.Constants
import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunCustomPrintTemplateData
import com.talderia.core.data.YunPrintData
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.dialog.SimpleListChoseWithSureDialog
import com.talderia.core.h5.MetaCheckStatus
import com.talderia.core.h5.WebViewMetaChecker
import com.talderia.core.h5.WebViewUtils
import com.talderia.core.httpdns.WebViewHttpDns
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.PrintStateUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

import kotlin.math.abs

/**
 * Print and share screen for one bill; the bill kind comes from getBillTypeInt, which also decides
 * whether simpleDistributionBean or orderDetailBeanNew supplies order number, store and tenant.
 */
class PrintPreviewActivity : BasePrintActivity() {

    /**
     * Read from the intent in initData; initView finishes the screen when it is null or empty. It
     * is also the initialUrl for meta checks and the reference that isStillPreviewPage compares
     * against.
     */
    var previewUrl: String? = null
    /**
     * Sharing is refused unless this is 0 or 1; initData defaults it to 0 when the extra is
     * absent.
     */
    var type: Int? = null
    var printStateUtil: PrintStateUtil? = null
    var mWebView: WebView? = null
    var shareBitmap: Bitmap? = null
    /**
     * 2 selects purchase-bill behaviour in titles, permissions and bill type whenever no explicit
     * bill-type extra is present.
     */
    private var personType = 1
    var orderDetailBeanNew: SimpleOrderBean? = null
    var simpleDistributionBean: SimpleDistributionBean? = null
    var orderId: String? = null
    var title: String? = null
    /**
     * Captured by async work and compared on completion; onDestroy increments it so callbacks
     * still pending then do nothing.
     */
    private var webViewGeneration = 0
    private var shareCaptureStartMs = 0L
    /**
     * True only once the page has finished, been fitted, the progress bar is hidden and meta
     * checking has not blocked it; sharing and polling both require it.
     */
    private var previewReady = false
    /**
     * Re-entrancy guard for the share pipeline; each exit path (abort, give up, success, block)
     * clears it so the share button works again.
     */
    private var capturingShare = false
    /**
     * Cleared while the first meta check of a page is pending, so onPageFinished does not mark the
     * preview ready before a verdict arrives.
     */
    private var metaAllowPreview = true
    /**
     * Set by a failed meta check; blocks sharing, polling and any in-progress capture until a new
     * page load or a PASS clears it.
     */
    private var metaBlocked = false
    /**
     * Lets runMetaPoll skip a tick instead of stacking a second check on one that has not
     * answered.
     */
    private var metaCheckInFlight = false
    /**
     * Incremented for every new check, every new page and on destroy; checker callbacks that carry
     * an older token are ignored by isMetaCheckCurrent.
     */
    private var metaCheckToken = 0
    /**
     * True only between onResume and onPause, so background polling stops while the screen is not
     * visible.
     */
    private var metaPollEnabled = false
    /**
     * Kept so stopMetaWatch can cancel a pending MISSING/ERROR retry.
     */
    private var metaRetryRunnable: Runnable? = null
    /**
     * Counts retries for MISSING or ERROR results on the current page; capped at 3 and reset on
     * pass, block and new page.
     */
    private var missingMetaRetry = 0
    /**
     * One shared instance so removeCallbacks in scheduleMetaPoll and stopMetaWatch can find and
     * cancel the pending post.
     */
    private val metaPollRunnable = Runnable { runMetaPoll() }
    /**
     * Entry point of the share button. Guards run in order: blocked page, capture already running,
     * unsupported type, then page not ready or still loading; each failing guard shows a toast or
     * returns silently.
     */
    private fun prepareAndCaptureShareBitmap() {
        if (metaBlocked) {
            ToastUtils.showToast("当前网络存在安全风险，无法分享")
            return
        }
        if (capturingShare) return
        if (type != 0 && type != 1) {
            ToastUtils.showToast("图片生成失败")
            return
        }
        // A visible progress bar means onPageFinished has not yet hidden it, so the layout may
        // still change.
        if (!previewReady || mWebView == null || findViewById<ProgressBar>(R.id.pb_web_progress).visibility == VISIBLE) {
            ToastUtils.showToast("页面加载中，请稍后分享")
            return
        }
        val webView = mWebView ?: return
        // Remembered so the async recheck result can tell whether the WebView was replaced or the
        // activity destroyed meanwhile.
        val generation = webViewGeneration
        // Set before the recheck starts so a second tap during the check returns at the
        // capturingShare guard.
        capturingShare = true
        // checkWebViewMeta returns true when an async check was started, and the callback then
        // decides. On false (blank or about:blank URL, superseded token, or a URL the checker does
        // not handle) no verdict will come, so capture starts straight away.
        if (!checkWebViewMeta(webView, generation, webView.url, recheck = true) { passed ->
                if (passed && generation == webViewGeneration && webView == mWebView) {
                    beginShareCapture()
                } else {
                    capturingShare = false
                }
            }) {
            beginShareCapture()
        }
    }

    /**
     * Reached directly or from the recheck callback, so it re-asserts the guard flag itself.
     */
    private fun beginShareCapture() {
        capturingShare = true
        // Releases the previous share bitmap before allocating a new one.
        clearShareBitmapCache()
        shareCaptureStartMs = SystemClock.elapsedRealtime()
        val metrics = resources.displayMetrics
        logShare(
            "start",
            "${webViewMetrics(mWebView)} screen=${metrics.widthPixels}${metrics.heightPixels} density=${metrics.density}"
        )
        // Scrolling to the top and giving the WebView a WRAP_CONTENT height lets its height follow
        // the page height, which captureDisplayedWebView later compares against the page's pixel
        // height.
        mWebView?.scrollTo(0, 0)
        mWebView?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        resetWebViewUserZoom(mWebView)
        logShare("fitStart", webViewMetrics(mWebView))
        fitWebPageToScreen(mWebView) {
            waitLayoutStableThenCapture()
        }
    }

    /**
     * Undoes any pinch zoom: zooms out up to 32 steps, then zooms in up to 16 steps while the
     * scale stays below 0.98. Each loop also stops as soon as zoomOut or zoomIn reports no change.
     */
    private fun resetWebViewUserZoom(webView: WebView?) {
        if (webView == null) return
        var zoomOutCount = 0
        var zoomInCount = 0
        while (webView.canZoomOut() && zoomOutCount < 32 && webView.zoomOut()) {
            zoomOutCount++
        }
        while (webView.scale < 0.98f && webView.canZoomIn() && zoomInCount < 16 && webView.zoomIn()) {
            zoomInCount++
        }
        logShare("resetZoom", "zoomOut=$zoomOutCount zoomIn=$zoomInCount ${webViewMetrics(webView)}")
    }

    /**
     * Polls the WebView until two consecutive samples report the same positive scale and pixel
     * height with a nonzero width, or until attempt 8. The first sample waits 32 ms and later ones
     * 80 ms, so capture is forced after about 32 + 8 × 80 = 672 ms. Attempt 0 can never be stable
     * because lastScale is -1, so the earliest capture is at attempt 1, about 112 ms.
     * lastContentHeight carries the previous pixel height, not the raw contentHeight.
     */
    private fun waitLayoutStableThenCapture(
        lastScale: Float = -1f,
        lastContentHeight: Int = -1,
        attempt: Int = 0
    ) {
        val webView = mWebView
        // Checked before posting; the posted block checks the activity state again because it may
        // finish during the delay.
        if (webView == null || isFinishing || isDestroyed || metaBlocked) {
            logShare(
                "abort",
                "attempt=$attempt finishing=$isFinishing destroyed=$isDestroyed webViewNull=${webView == null}"
            )
            capturingShare = false
            return
        }
        webView.postDelayed({
            if (isFinishing || isDestroyed || metaBlocked) {
                logShare(
                    "abort",
                    "attempt=$attempt finishing=$isFinishing destroyed=$isDestroyed blocked=$metaBlocked"
                )
                capturingShare = false
                return@postDelayed
            }
            val scale = webView.scale
            val contentHeight = webView.contentHeight
            // Page height in screen pixels, rounded: contentHeight 1500 at scale 2.0 gives 3000.
            val pixelHeight =
                if (scale > 0f && contentHeight > 0) {
                    (contentHeight * scale + 0.5f).toInt()
                } else {
                    0
                }
            val stable = scale > 0f
                    && pixelHeight > 0
                    && webView.width > 0
                    && scale == lastScale
                    && pixelHeight == lastContentHeight
            logShare(
                "sample",
                "attempt=$attempt stable=$stable lastScale=$lastScale lastHeight=$lastContentHeight " +
                        "elapsed=${elapsedShareMs()} ${webViewMetrics(webView)}"
            )
            if (stable || attempt >= 8) {
                logShare(
                    "captureNow",
                    "attempt=$attempt stable=$stable elapsed=${elapsedShareMs()} ${webViewMetrics(webView)}"
                )
                captureShareBitmapAndShowDialog()
            } else {
                waitLayoutStableThenCapture(scale, pixelHeight, attempt + 1)
            }
        }, if (attempt == 0) 32L else 80L)
    }

    /**
     * attempt counts blank-image retries made by finishShareCapture, not layout samples.
     */
    private fun captureShareBitmapAndShowDialog(attempt: Int = 0) {
        val webView = mWebView
        logShare(
            "draw",
            "attempt=$attempt elapsed=${elapsedShareMs()} ${webViewMetrics(webView)}"
        )
        if (webView == null) {
            finishShareCapture(attempt, null, "none")
            return
        }
        captureDisplayedWebView(webView) { captured, mode ->
            runOnUiThread {
                if (isFinishing || isDestroyed || metaBlocked) {
                    // An aborted capture must recycle its bitmap here because no later code will
                    // hold it.
                    captured?.takeIf { !it.isRecycled }?.recycle()
                    capturingShare = false
                    return@runOnUiThread
                }
                finishShareCapture(attempt, captured, mode)
            }
        }
    }

    /**
     * 尽量使用 PixelCopy（Android 8.0+）读取 WebView 当前显示像素，不可用时回退为绘制。
     */
    private fun captureDisplayedWebView(webView: WebView, onResult: (Bitmap?, String) -> Unit) {
        // PixelCopy with a Window needs API 26, so older devices always use the draw path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            onResult(drawWebView(webView), "draw")
            return
        }
        val width = webView.width
        val height = webView.height
        if (width <= 0 || height <= 0) {
            onResult(null, "none")
            return
        }
        val scale = webView.scale
        val pixelHeight =
            if (scale > 0f && webView.contentHeight > 0) {
                (webView.contentHeight * scale + 0.5f).toInt()
            } else {
                0
            }
        // PixelCopy only reads pixels that are on screen, so it is used only when the view holds
        // the whole page: page and view heights within 16 px (3000 vs 2990 passes, 3000 vs 2900
        // does not) and no scroll offset.
        if (pixelHeight <= 0 || abs(pixelHeight - height) > 16 || webView.scrollX != 0 || webView.scrollY != 0) {
            logShare(
                "pixelCopySkip",
                "page=$pixelHeight view=${width}${height} scroll=${webView.scrollX},${webView.scrollY}"
            )
            onResult(drawWebView(webView), "draw")
            return
        }
        val location = IntArray(2)
        webView.getLocationInWindow(location)
        val srcRect = Rect(location[0], location[1], location[0] + width, location[1] + height)
        val decorView = window?.decorView
        // The copy rectangle must lie fully inside the decor view; otherwise PixelCopy would be
        // asked for pixels outside the window.
        val safeRect = decorView != null
                && srcRect.left >= 0
                && srcRect.top >= 0
                && srcRect.right <= decorView.width
                && srcRect.bottom <= decorView.height
        if (!safeRect) {
            logShare("pixelCopySkip", "rect=$srcRect decor=${decorView?.width}x${decorView?.height}")
            onResult(drawWebView(webView), "draw")
            return
        }
        val currentWindow = window ?: run {
            onResult(drawWebView(webView), "draw")
            return
        }
        // Allocated at the view's current size; it is recycled below if the copy is unusable.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(
            currentWindow,
            srcRect,
            bitmap,
            PixelCopy.OnPixelCopyFinishedListener { copyResult ->
                if (copyResult == PixelCopy.SUCCESS && isUsableDisplayedBitmap(bitmap)) {
                    onResult(bitmap, "pixelCopy")
                } else {
                    bitmap.recycle()
                    logShare("pixelCopyFail", "code=$copyResult")
                    onResult(drawWebView(webView), "draw")
                }
            },
            Handler(Looper.getMainLooper())
        )
    }

    private fun isUsableDisplayedBitmap(bitmap: Bitmap): Boolean {
        return !WebViewUtils.isMostlyBlank(bitmap) && !isMostlyBlack(bitmap)
    }

    /**
     * Samples roughly a 40 × 40 grid and reports black when more than 98% of the sampled pixels
     * are opaque-ish (alpha above 10) with every channel below 16. For 1080 × 2400, stepX is 27
     * and stepY is 60, giving 1600 samples, so more than 1568 must be black. An empty bitmap
     * counts as black.
     */
    private fun isMostlyBlack(bitmap: Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) return true
        var sampled = 0
        var black = 0
        val stepX = maxOf(1, width / 40)
        val stepY = maxOf(1, height / 40)
        var y = 0
        while (y < height) {
            var x = 0
            while (x < width) {
                val color = bitmap.getPixel(x, y)
                val alpha = color ushr 24 and 0xff
                val red = color ushr 16 and 0xff
                val green = color ushr 8 and 0xff
                val blue = color and 0xff
                sampled++
                if (alpha > 10 && red < 16 && green < 16 && blue < 16) {
                    black++
                }
                x += stepX
            }
            y += stepY
        }
        return sampled > 0 && black.toFloat() / sampled > 0.98f
    }

    /**
     * Exceptions during drawing are logged and turned into null, which finishShareCapture treats
     * as a blank result.
     */
    private fun drawWebView(webView: WebView): Bitmap? {
        return try {
            WebViewUtils.captureWebViewReliable(webView)
        } catch (error: Exception) {
            logShare("drawFail", "${error.javaClass.simpleName}:${error.message}")
            null
        }
    }

    /**
     * Blank or missing results are retried twice, 180 ms and then 360 ms later, after invalidating
     * the WebView. The third blank result gives up with a toast, so at most three captures run per
     * share. A good bitmap becomes shareBitmap, which stays owned here until clearShareBitmapCache
     * recycles it, and its dialog reports the share through reportShareBill.
     */
    private fun finishShareCapture(attempt: Int, captured: Bitmap?, mode: String) {
        // Only the blank test applies here; the black test is applied earlier, and only to
        // PixelCopy results.
        val blank = captured == null || WebViewUtils.isMostlyBlank(captured)
        logShare(
            "result",
            "attempt=$attempt mode=$mode blank=$blank ${bitmapMetrics(captured)} ${webViewMetrics(mWebView)}"
        )
        if (captured == null || blank) {
            captured?.takeIf { !it.isRecycled }?.recycle()
            if (attempt < 2) {
                mWebView?.invalidate()
                mWebView?.postDelayed({
                    if (isFinishing || isDestroyed) {
                        logShare(
                            "abort",
                            "blankRetry attempt=$attempt finishing=$isFinishing destroyed=$isDestroyed"
                        )
                        capturingShare = false
                        return@postDelayed
                    }
                    captureShareBitmapAndShowDialog(attempt + 1)
                }, 180L * (attempt + 1))
            } else {
                capturingShare = false
                logShare("giveUp", "attempt=$attempt elapsed=${elapsedShareMs()} ${webViewMetrics(mWebView)}")
                ToastUtils.showToast("图片生成失败，请稍后重试")
            }
            return
        }
        shareBitmap = captured
        capturingShare = false
        ShareWxDialog(this, scopeProvider)
            .initDialog(shareBitmap!!, previewUrl) { shareType ->
                reportShareBill(shareType)
            }
            .showDialog()
    }

    /**
     * Picks the order number from whichever bean matches the bill type; it is used only in log
     * text.
     */
    private fun currentOrderNo(): String? {
        return if (isDistribution()) {
            simpleDistributionBean?.orderNo
        } else {
            orderDetailBeanNew?.orderNo
        }
    }

    /**
     * Milliseconds since beginShareCapture, for log lines only.
     */
    private fun elapsedShareMs(): Long {
        return SystemClock.elapsedRealtime() - shareCaptureStartMs
    }

    private fun logShare(action: String, message: String) {
        TLogService.logi("PrintPreviewShare", action, message)
    }

    /**
     * Builds the diagnostic string used by every share log line, rounding the pixel height the
     * same way as the capture code.
     */
    private fun webViewMetrics(webView: WebView?): String {
        if (webView == null) {
            return "orderNo=${currentOrderNo()} orderId=$orderId type=$type webView=null"
        }
        val scale = webView.scale
        val contentHeight = webView.contentHeight
        val pixelHeight =
            if (scale > 0f && contentHeight > 0) (contentHeight * scale + 0.5f).toInt() else 0
        return "orderNo=${currentOrderNo()} orderId=$orderId type=$type " +
                "scale=$scale contentHeight=$contentHeight pixelHeight=$pixelHeight " +
                "view=${webView.width}${webView.height} " +
                "measured=${webView.measuredWidth}${webView.measuredHeight} " +
                "scroll=${webView.scrollX},${webView.scrollY}"
    }

    /**
     * The height/width ratio in the log helps spot captures that cover only part of a long page.
     */
    private fun bitmapMetrics(bitmap: Bitmap?): String {
        if (bitmap == null || bitmap.isRecycled) {
            return "bitmap=null"
        }
        val heightRatio =
            if (bitmap.width > 0) bitmap.height.toFloat() / bitmap.width.toFloat() else 0f
        return "bitmap=${bitmap.width}${bitmap.height} ratio=$heightRatio bytes=${bitmap.allocationByteCount}"
    }

    /**
     * Called at the start of each capture and on every page finish, so a bitmap from an older page
     * is never reused.
     */
    private fun clearShareBitmapCache() {
        shareBitmap?.takeIf { !it.isRecycled }?.recycle()
        shareBitmap = null
    }

    /**
     * Re-enables polling, but schedules it only if the page is already ready and not blocked;
     * otherwise markMetaPassed schedules it once a check passes.
     */
    override fun onResume() {
        super.onResume()
        mWebView?.onResume()
        mWebView?.resumeTimers()
        metaPollEnabled = true
        if (previewReady && !metaBlocked) {
            scheduleMetaPoll()
        }
    }

    /**
     * The flag is cleared before stopMetaWatch so a poll already running cannot reschedule itself;
     * this also cancels any pending MISSING/ERROR retry.
     */
    override fun onPause() {
        metaPollEnabled = false
        stopMetaWatch()
        mWebView?.onPause()
        super.onPause()
    }

    /**
     * Bumping the generation and token makes pending WebView and meta-check callbacks see stale
     * values and return without acting.
     */
    override fun onDestroy() {
        webViewGeneration++
        metaCheckToken++
        metaPollEnabled = false
        stopMetaWatch()
        super.onDestroy()
        printStateUtil?.removeCallbacks()
    }


    /**
     * personType must be read before isDistribution is called, because getBillTypeInt falls back
     * to it when no bill-type extra is given. The bean is taken from BigDataUtil by key, else from
     * getBigData; the result, possibly null, goes to saveBigData, and its id becomes orderId for
     * share reporting and all print requests.
     */
    override fun initData() {
        super.initData()
        personType = intent.getIntExtra("personType", 1)
        previewUrl = intent.getStringExtra("previewUrl")
        type = intent.getIntExtra("previewType", 0)
        title = intent.getStringExtra("previewTitle")

        if (isDistribution()) {
            val bean = BigDataUtil.getParcelable(
                "simpleDistributionBean",
                SimpleDistributionBean::class.java
            ) ?: getBigData(SimpleDistributionBean::class.java)
            simpleDistributionBean = bean
            saveBigData(bean)
            orderId = simpleDistributionBean?.id
        } else {
            val bean = BigDataUtil.getParcelable(
                "simpleOrderBean",
                SimpleOrderBean::class.java
            ) ?: getBigData(SimpleOrderBean::class.java)
            orderDetailBeanNew = bean
            saveBigData(bean)
            orderId = orderDetailBeanNew?.id
        }
    }

    /**
     * The right-hand title button starts sharing; the back button returns to the main screen
     * through JumpUtil rather than finishing this activity.
     */
    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_right).visibility = VISIBLE
        findViewById<ConstraintLayout>(R.id.cl_print).visibility = VISIBLE
        findViewById<TextView>(R.id.tv_right).text = ""

        findViewById<TextView>(R.id.tv_title).text = if (isDistribution()) {
            ""
        } else if (personType == 2) {
            ""
        } else {
            ""
        }
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            prepareAndCaptureShareBitmap()
        }

        findViewById<Button>(R.id.home_back).setOnClickListener {
            JumpUtil.backToMain(true)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_print_preview
    }

    /**
     * Builds the WebView in code, wires its clients and settings, loads previewUrl, and sets up
     * the print button.
     */
    @SuppressLint("SetJavaScriptEnabled", "NewApi")
    override fun initView() {
        super.initView()
        if (previewUrl.isNullOrEmpty()) {
            ToastUtils.showToast("预览地址获取失败")
            finish()
            return
        }
        // Lets WebView draw the whole document rather than only the visible area, which the draw
        // fallback relies on; Android requires this call before any WebView is created.
        WebView.enableSlowWholeDocumentDraw()
        mWebView = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setLayerType(View.LAYER_TYPE_NONE, null)
            visibility = VISIBLE
            resumeTimers()
            onResume()
            // Making the progress bar visible here keeps sharing and polling blocked until
            // onPageFinished hides it.
            showWebProgress(0)
        }
        mWebView?.webViewClient = object : WebViewClient() {

            // Requests that WebViewHttpDns does not handle (null result) go through the default
            // handling.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? =
                WebViewHttpDns.interceptSystem(request)
                    ?: super.shouldInterceptRequest(view, request)

            // Every real navigation resets the share and meta state; about:blank loads leave it
            // untouched.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (!url.isNullOrBlank() && url != "about:blank") {
                    lockShareForNewPage()
                }
            }

            // Drops the old share bitmap, starts the meta check, and after 300 ms fits the page
            // and hides the progress bar. If the check passes before fitting ends, markMetaPassed
            // sees the bar still visible and leaves previewReady false; the fit callback then sets
            // it because metaAllowPreview is true by then.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                clearShareBitmapCache()
                previewReady = false
                checkWebViewMeta(view, webViewGeneration, url)
                view?.postDelayed({
                    fitWebPageToScreen(view) {
                        // Ignores fit results from a WebView that is no longer the current one.
                        if (view == mWebView) {
                            hideWebProgress()
                            if (metaAllowPreview && !metaBlocked) {
                                previewReady = true
                            }
                        }
                    }
                }, 300)
            }
        }
        mWebView?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress updates may arrive off the UI thread, so they are posted before
                // touching the view.
                runOnUiThread {
                    showWebProgress(newProgress)
                }
            }
        }
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        findViewById<FrameLayout>(R.id.fl_content_h5).addView(mWebView, params)
        // Zoom support must be on for resetWebViewUserZoom to work. A fixed textZoom of 100 keeps
        // the system font scale from changing the layout, and LOAD_NO_CACHE always fetches the
        // current bill page.
        mWebView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            textZoom = 100
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        findViewById<FrameLayout>(R.id.fl_content_h5).visibility = VISIBLE
        findViewById<ScrollView>(R.id.slv_image).visibility = GONE
        // previewUrl was checked non-empty at the top of this method.
        loadPreviewUrl(previewUrl!!)

        printStateUtil = PrintStateUtil(
            mContext,
            findViewById<TextView>(R.id.tv_print),
            findViewById<ImageView>(R.id.iv_print_ing)
        )
        printStateUtil!!.setIsShowBg(false)
        // The permission key depends on the bill type; with permission granted the print state
        // shows as working and PrintMethodRouter chooses how to print.
        findViewById<TextView>(R.id.tv_print).setOnClickListener {
            if (hasPrintPermission()) {
                printStateUtil?.setPrintWorking()
                getBindStatusStoreId()
            } else {
                ToastUtils.showToast("")
            }
        }

    }

    /**
     * Starts an async meta check of the current page and returns whether one is in flight. Each
     * call takes a new token, so only the latest check's JavaScript and status callbacks get
     * through. A first check (recheck false) hides readiness while pending, or clears any block
     * when the checker declines the URL. A recheck leaves readiness alone, so an unanswered
     * recheck never hides a page that already passed.
     */
    private fun checkWebViewMeta(
        webView: WebView?,
        generation: Int,
        finishedUrl: String?,
        recheck: Boolean = false,
        onSettled: ((Boolean) -> Unit)? = null
    ): Boolean {
        // Returns false for a replaced WebView or a newer generation, so a retry or poll that
        // fires late does nothing.
        if (webView == null || generation != webViewGeneration || webView != mWebView) return false
        val checkedUrl = webView.url
        if (checkedUrl.isNullOrBlank() || checkedUrl == "about:blank" || finishedUrl == "about:blank") {
            return false
        }
        val token = ++metaCheckToken
        val handled = WebViewMetaChecker.check(
            context = this,
            initialUrl = previewUrl,
            currentUrl = checkedUrl,
            evaluateJavascript = { js, callback ->
                if (isMetaCheckCurrent(webView, generation, token)) {
                    webView.evaluateJavascript(js) { result ->
                        if (isMetaCheckCurrent(webView, generation, token)) {
                            callback(result)
                        }
                    }
                }
            },
            onStatus = { status ->
                if (isMetaCheckCurrent(webView, generation, token) && !isFinishing) {
                    handleMetaStatus(webView, generation, checkedUrl, status, recheck, onSettled)
                }
            }
        )
        // If the token moved on while check ran, this result belongs to a superseded check and no
        // state is changed.
        if (!isMetaCheckCurrent(webView, generation, token)) return false
        if (handled) {
            metaCheckInFlight = true
            if (!recheck) {
                metaAllowPreview = false
                previewReady = false
            }
        } else if (!recheck) {
            metaCheckInFlight = false
            metaBlocked = false
            metaAllowPreview = true
            hideMetaError()
        }
        return handled
    }

    /**
     * PASS unblocks the page. MISSING or ERROR on a first check is retried up to 3 times, 400 ms
     * apart, while the URL still matches previewUrl. Any other status, a failing recheck, or a
     * fourth failing result blocks. For example, four MISSING results in a row give retries 1, 2
     * and 3, then the fourth blocks.
     */
    private fun handleMetaStatus(
        webView: WebView,
        generation: Int,
        checkedUrl: String,
        status: MetaCheckStatus,
        recheck: Boolean,
        onSettled: ((Boolean) -> Unit)?
    ) {
        metaCheckInFlight = false
        if (status == MetaCheckStatus.PASS) {
            markMetaPassed()
            onSettled?.invoke(true)
            return
        }
        val shouldRetry = status == MetaCheckStatus.MISSING || status == MetaCheckStatus.ERROR
        if (!recheck && shouldRetry && missingMetaRetry < 3 && isStillPreviewPage(checkedUrl)) {
            missingMetaRetry++
            metaRetryRunnable = Runnable {
                if (generation == webViewGeneration && webView == mWebView && !isFinishing) {
                    // The retry runs as a first check (recheck false) and passes the same
                    // onSettled, so a share waiting on it still gets an answer.
                    checkWebViewMeta(webView, generation, webView.url, onSettled = onSettled)
                } else {
                    onSettled?.invoke(false)
                }
            }
            webView.postDelayed(metaRetryRunnable, 400)
            return
        }
        markMetaBlocked()
        onSettled?.invoke(false)
    }

    /**
     * Compares host (case-insensitive) and path with previewUrl, ignoring query and fragment; a
     * missing previewUrl or a parse exception counts as a different page.
     */
    private fun isStillPreviewPage(currentUrl: String?): Boolean {
        val declared = previewUrl ?: return false
        return try {
            val current = Uri.parse(currentUrl)
            val declaredUri = Uri.parse(declared)
            current.host.equals(declaredUri.host, ignoreCase = true)
                    && (current.path?.trimEnd(*charArrayOf()) == declaredUri.path?.trimEnd(*charArrayOf()))
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Readiness is granted here only when the progress bar is already hidden; otherwise the
     * onPageFinished fit callback grants it. Polling restarts after a pass.
     */
    private fun markMetaPassed() {
        missingMetaRetry = 0
        metaBlocked = false
        metaAllowPreview = true
        hideMetaError()
        if (findViewById<ProgressBar>(R.id.pb_web_progress).visibility != VISIBLE) {
            previewReady = true
        }
        scheduleMetaPoll()
    }

    /**
     * Hides the page behind the error view and stops polling and retries; clearing capturingShare
     * lets capture steps in progress abort on their metaBlocked checks.
     */
    private fun markMetaBlocked() {
        missingMetaRetry = 0
        metaBlocked = true
        metaAllowPreview = false
        previewReady = false
        capturingShare = false
        showMetaError()
        stopMetaWatch()
    }

    /**
     * Run before each navigation: the token bump invalidates checks of the previous page, and all
     * readiness flags are cleared. hideMetaError makes the WebView visible, so the INVISIBLE step
     * must come after it. The WebView stays hidden until a pass or an unhandled first check calls
     * hideMetaError again.
     */
    private fun lockShareForNewPage() {
        metaCheckToken++
        missingMetaRetry = 0
        metaCheckInFlight = false
        metaBlocked = false
        metaAllowPreview = false
        previewReady = false
        capturingShare = false
        stopMetaWatch()
        hideMetaError()
        if (MUserManager.isNeedMetaCheckH5()) {
            mWebView?.visibility = INVISIBLE
        }
    }

    /**
     * Resets share and meta state before loading, so no check of an earlier page can mark this one
     * ready.
     */
    private fun loadPreviewUrl(url: String) {
        lockShareForNewPage()
        mWebView?.loadUrl(url)
    }

    /**
     * Removing first keeps at most one poll pending; nothing is scheduled while paused, blocked or
     * finishing.
     */
    private fun scheduleMetaPoll() {
        val webView = mWebView ?: return
        webView.removeCallbacks(metaPollRunnable)
        if (!metaPollEnabled || metaBlocked || isFinishing) return
        webView.postDelayed(metaPollRunnable, 2000)
    }

    /**
     * Skips the check and reschedules while a capture, a check or a page load is in progress.
     * Otherwise it starts a recheck, which changes nothing on pass but blocks the page on failure.
     */
    private fun runMetaPoll() {
        val webView = mWebView
        if (!metaPollEnabled || webView == null || isFinishing || metaBlocked) return
        if (capturingShare || metaCheckInFlight || !previewReady
            || findViewById<ProgressBar>(R.id.pb_web_progress).visibility == VISIBLE
        ) {
            scheduleMetaPoll()
            return
        }
        checkWebViewMeta(webView, webViewGeneration, webView.url, recheck = true)
        scheduleMetaPoll()
    }

    /**
     * Cancels both the periodic poll and any pending MISSING/ERROR retry.
     */
    private fun stopMetaWatch() {
        mWebView?.removeCallbacks(metaPollRunnable)
        metaRetryRunnable?.let { mWebView?.removeCallbacks(it) }
        metaRetryRunnable = null
    }

    /**
     * A callback counts only if its token is the latest and both generation and WebView are
     * unchanged.
     */
    private fun isMetaCheckCurrent(webView: WebView?, generation: Int, token: Int): Boolean {
        return token == metaCheckToken && generation == webViewGeneration && webView == mWebView
    }

    private fun showMetaError() {
        findViewById<FrameLayout?>(R.id.error_h5)?.visibility = VISIBLE
        mWebView?.visibility = INVISIBLE
    }

    private fun hideMetaError() {
        findViewById<FrameLayout?>(R.id.error_h5)?.visibility = GONE
        mWebView?.visibility = VISIBLE
    }

    /**
     * Progress is clamped to 0–100; a visible bar is what the share and poll guards treat as still
     * loading.
     */
    private fun showWebProgress(progress: Int) {
        findViewById<ProgressBar>(R.id.pb_web_progress).visibility = VISIBLE
        findViewById<ProgressBar>(R.id.pb_web_progress).progress = progress.coerceIn(0, 100)
    }

    private fun hideWebProgress() {
        findViewById<ProgressBar>(R.id.pb_web_progress).progress = 100
        findViewById<ProgressBar>(R.id.pb_web_progress).visibility = GONE
    }

    /**
     * Chooses the permission key in the same order as the title: distribution first, then purchase
     * when personType is 2, then sale.
     */
    private fun hasPrintPermission(): Boolean {
        return if (isDistribution()) {
            MpsUtils.hasPermissionCheck("appOrder_200012")
        } else if (personType == 2) {
            MpsUtils.hasPermissionCheck("appPurchase_600007")
        } else {
            MpsUtils.hasPermissionCheck("appOrder_200007")
        }
    }

    /**
     * The injected script ensures a viewport meta exists, adds a width-capping style once, resets
     * body zoom, forces layout by reading offsetWidth, then shrinks the body when content is wider
     * than the viewport. With a viewport of 360 and content of 720, zoom becomes 356 / 720 ≈
     * 0.494; content that fits keeps zoom 1. A null view still calls onDone so callers continue.
     */
    private fun fitWebPageToScreen(view: WebView?, onDone: (() -> Unit)? = null) {
        if (view == null) {
            onDone?.invoke()
            return
        }
        val js = "(function() {\n" +
                "  var doc = document.documentElement;\n" +
                "  var body = document.body;\n" +
                "  if (!doc) return '1';\n" +
                "  var meta = document.querySelector('meta[name=viewport]');\n" +
                "  if (!meta) {\n" +
                "    meta = document.createElement('meta');\n" +
                "    meta.setAttribute('name', 'viewport');\n" +
                "    document.head.appendChild(meta);\n" +
                "  }\n" +
                "  var style = document.getElementById('android-preview-fit-style');\n" +
                "  if (!style) {\n" +
                "    style = document.createElement('style');\n" +
                "    style.id = 'android-preview-fit-style';\n" +
                "    style.innerHTML = 'html,body{max-width:100% !important;}img,table,canvas,video,iframe{max-width:100% !important;height:auto !important;}*{box-sizing:border-box;}';\n" +
                "    document.head.appendChild(style);\n" +
                "  }\n" +
                "  meta.setAttribute('content', 'width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes');\n" +
                "  if (body) {\n" +
                "    body.style.zoom = 1;\n" +
                "  }\n" +
                "  void doc.offsetWidth;\n" +
                "  var vw = window.innerWidth || doc.clientWidth || 0;\n" +
                "  var cw = Math.max(\n" +
                "    doc.scrollWidth || 0,\n" +
                "    doc.offsetWidth || 0,\n" +
                "    body ? body.scrollWidth || 0 : 0,\n" +
                "    body ? body.offsetWidth || 0 : 0\n" +
                "  );\n" +
                "  var scale = 1;\n" +
                "  if (vw > 0 && cw > vw) {\n" +
                "    scale = (vw - 4) / cw;\n" +
                "  }\n" +
                "  if (scale <= 0) scale = 1;\n" +
                "  if (body) {\n" +
                "    body.style.zoom = scale;\n" +
                "  }\n" +
                "  doc.style.overflowX = 'visible';\n" +
                "  return scale.toString();\n" +
                "})();"
        view.evaluateJavascript(js) { result ->
            logShare("", "result=$result ${webViewMetrics(view)}")
            view.requestLayout()
            // onDone is posted after requestLayout so it runs after the queued relayout rather
            // than inside the JavaScript callback.
            view.post { onDone?.invoke() }
        }
    }

    private fun isDistribution(): Boolean =
        getBillTypeInt() == BILL_TYPE_DISTRIBUTION

    /**
     * An explicit billType extra wins, defaulting to sale if it cannot be read. Without the extra,
     * personType 2 gives purchase and anything else gives sale.
     */
    private fun getBillTypeInt(): Int =
        if (intent.hasExtra(EXTRA_BILL_TYPE)) {
            intent.getIntExtra(EXTRA_BILL_TYPE, BILL_TYPE_SALE)
        } else if (personType == 2) {
            BILL_TYPE_PURCHASE
        } else {
            BILL_TYPE_SALE
        }

    private fun currentStoreId(): String? {
        return if (isDistribution()) {
            simpleDistributionBean?.storeId
        } else {
            orderDetailBeanNew?.storeId
        }
    }

    private fun currentTenantId(): String? {
        return if (isDistribution()) {
            simpleDistributionBean?.tenantId
        } else {
            orderDetailBeanNew?.tenantId
        }
    }

    /**
     * simpleOrderId is only available from the distribution bean, so it is null for sale and
     * purchase bills.
     */
    private fun reportShareBill(shareType: Int) {
        ShareBillCountHelper.report(
            rxManager = rxManager,
            scopeProvider = scopeProvider,
            id = orderId,
            storeId = currentStoreId(),
            billType = getBillTypeInt(),
            shareType = shareType,
            simpleOrderId = simpleDistributionBean?.simpleOrderId
        )
    }

    private fun getYunBillType(): Int =
        getBillTypeInt()

    /**
     * Unlike getBillTypeInt, this maps to one of three constants: with a billType extra of 3 and
     * personType 1, getBillTypeInt yields 3 while this yields BILL_TYPE_SALE.
     */
    private fun getPrintBillType(): Int = when {
        isDistribution() -> BILL_TYPE_DISTRIBUTION
        personType == 2 -> BILL_TYPE_PURCHASE
        else -> BILL_TYPE_SALE
    }

    /**
     * Cleared at each print start, filled by the cloud branch of PrintMethodRouter, and read when
     * choosing a device in custom-template mode.
     */
    private var yunPrintDeviceList: List<YunPrintData>? = null

    //根据门店的打印配置选择打印方式
    private fun getBindStatusStoreId() {
        // Stale devices from an earlier print must not be offered if this route ends up in a
        // different branch.
        yunPrintDeviceList = null
        PrintMethodRouter.route(
            mContext = mContext,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            storeId = currentStoreId(),
            yunBillType = getYunBillType(),
            printBillType = getPrintBillType(),
            onLoading = { if (it) showLoadingDialog() else hideLoadingDialog() },
            onYunPrint = { list ->
                yunPrintDeviceList = list
                getYunOrderTemplatesFinal()
            },
            onBluetoothPrint = {
                getPrintDetailData()
            },
            onLocalPrint = {
                printByLocalAgent()
            }
        )
    }

    //获取打印模版
    @Suppress("UNCHECKED_CAST")
    @SuppressLint("CheckResult")
    private fun getYunOrderTemplatesFinal() {
        val map = HashMap<String, Any>()
        map["billType"] = getBillTypeInt()
        val observable = if (Constants.useYunCustomPrintType) {
            map["enable"] = true
            MyRetrofit.create.getYunCustomTemplateList(map)
        } else {
            MyRetrofit.create.getYunOrderTemplates(map)
        }
        rxManager.subscribe(
            observable
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ temp ->
                    val shopKindList = if (Constants.useYunCustomPrintType) {
                        ((temp as? List<YunCustomPrintTemplateData>) ?: emptyList()).map { customTemplate ->
                            YunPrintTemplateData().also {
                                it.id = customTemplate.id
                                it.templateName = customTemplate.name
                                it.select = customTemplate.isDefault ?: false
                            }
                        }
                    } else {
                        (temp as? List<YunPrintTemplateData>) ?: emptyList()
                    }
                    hideLoadingDialog()
                    if (shopKindList.size == 1) {
                        yunTemplatePrint(shopKindList[0].id ?: "")
                    } else if (shopKindList.isNotEmpty()) {
                        createShopDialog(shopKindList)
                    } else {
                        getPrintDetailData()
                    }
                }, {
                    getPrintDetailData()
                })
        )
    }

    //模板选择弹窗
    private fun createShopDialog(it: List<YunPrintTemplateData>) {
        SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext)
            .setTitle("")
            .setListData(it)
            .setBtnTopListener(object :
                SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
                override fun onItemClick(item: YunPrintTemplateData) {
                    yunTemplatePrint(item.id ?: "")
                }
            }).show()
    }

    /**
     * Used only in custom-template mode. No devices falls back to detail printing, exactly one
     * device prints directly with its id, and more than one opens a chooser.
     */
    private fun createSelectDeviceDialog(printTemplateId: String) {
        if (Constants.useYunCustomPrintType && yunPrintDeviceList.isNullOrEmpty()) {
            getPrintDetailData()
            return
        }
        if ((yunPrintDeviceList?.size ?: 0) == 1) {
            yunTemplatePrint(printTemplateId, yunPrintDeviceList?.getOrNull(0)?.id ?: "")
            return
        }
        // lateinit because choseCancel refers to the dialog, which only exists once the lambdas
        // are built; the lambda runs only after the assignment below.
        lateinit var yunPrinterListDialog: ChoseYunPrinterListDialog
        val choseOk: (String) -> Unit = {
            if (it.isNotBlank()) {
                yunTemplatePrint(printTemplateId, it)
            } else {
                getPrintDetailData()
            }
        }
        val choseCancel: () -> Unit = {
            yunPrinterListDialog.dismiss()
            getPrintDetailData()
        }
        yunPrinterListDialog = ChoseYunPrinterListDialog(
            mContext,
            choseOk,
            choseCancel
        )
        yunPrinterListDialog.setListData(yunPrintDeviceList)
        // Not cancelable, so the user must pick a device or press cancel, and both lead to a print
        // path.
        yunPrinterListDialog.setCancelable(false)?.show()
    }

    //云打印
    private fun yunTemplatePrint(printTemplateId: String, yunPrintDeviceId: String? = null) {
        if (Constants.useYunCustomPrintType && yunPrintDeviceId == null) {
            createSelectDeviceDialog(printTemplateId)
            return
        }
        showLoadingDialog()
        val map = HashMap<String, Any?>()
        map[""] = orderId
        map["storeId"] = currentStoreId()
        map["printTemplateId"] = printTemplateId
        map["billType"] = getBillTypeInt()
        val observable = if (Constants.useYunCustomPrintType) {
            map["deviceId"] = yunPrintDeviceId
            MyRetrofit.create.yunCustomPrintOrder(map)
        } else {
            MyRetrofit.create.yunPrintOrder(map)
        }
        rxManager.subscribe(
            observable.compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    PrintCountHelper.reportForBillType(orderId, getPrintBillType())
                    hideLoadingDialog()
                    ToastUtils.showToast("")
                    printStateUtil?.setPrintEnd()
                    increaseLocalPrintTimes()
                }, {
                    hideLoadingDialog()
                    getPrintDetailData()
                })
        )
    }

    /**
     * Listener events map onto this screen's loading dialog and print state.
     */
    private fun printByLocalAgent() {
        LocalPrintHelper.print(
            mContext = mContext,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            orderId = orderId,
            storeId = currentStoreId(),
            tenantId = currentTenantId(),
            billType = getPrintBillType(),
            printMultipleListener = object : PrintMultipleListener {
                override fun showLoading() {
                    showLoadingDialog()
                }

                override fun hideLoading() {
                    hideLoadingDialog()
                }

                override fun onPrintError() {
                    printErrorListener()
                }

                override fun onPrinterPrint() {
                    onPrintWorking()
                }

                override fun onWifiPrintCountAdd() {
                    printStateUtil?.setPrintEnd()
                    increaseLocalPrintTimes()
                }

                override fun printBluetoothAfter() {}
            }
        )
    }

    /**
     * The common fallback for every cloud-print failure and for the Bluetooth route;
     * PrintWifiUtils drives loading, error and count callbacks through the listener.
     */
    private fun getPrintDetailData() {
        val printWifiRequest = PrintWifiRequest(
            id = orderId,
            storeId = currentStoreId(),
        )
        PrintWifiUtils.getPrintDetailData(
            mContext = mContext,
            scopeProvider = scopeProvider,
            rxManager = rxManager,
            billType = getPrintBillType(),
            request = printWifiRequest,
            printMultipleListener = object : PrintMultipleListener {
                override fun showLoading() {
                    showLoadingDialog()
                }

                override fun hideLoading() {
                    hideLoadingDialog()
                }

                override fun onPrintError() {
                    printErrorListener()
                }

                override fun onPrinterPrint() {
                    onPrintWorking()
                }

                override fun onWifiPrintCountAdd() {
                    printStateUtil?.setPrintEnd()
                    increaseLocalPrintTimes()
                }

                override fun printBluetoothAfter() {

                }

            },
        )
    }

    /**
     * Updates only the in-memory bean; a null printTimes stays null.
     */
    private fun increaseLocalPrintTimes() {
        if (isDistribution()) {
            simpleDistributionBean?.printTimes = simpleDistributionBean?.printTimes?.plus(1)
        } else {
            orderDetailBeanNew?.printTimes = orderDetailBeanNew?.printTimes?.plus(1)
        }
    }

    /**
     * Base-class print-count callback; it updates the state and the local counter like the cloud
     * success path.
     */
    override fun printCount(s: String?) {
        printStateUtil?.setPrintEnd()
        increaseLocalPrintTimes()
    }

    override fun printErrorListener() {
        hideLoadingDialog()
        printStateUtil?.setPrintError()
    }

    override fun onPrintWorking() {
        printStateUtil?.setPrintEnd()
    }

    companion object {

        //售卖单
        const val BILL_TYPE_SALE = 1

        //进货单
        const val BILL_TYPE_PURCHASE = 3

        //配送单
        const val BILL_TYPE_DISTRIBUTION = 37

        //单据类型
        const val EXTRA_BILL_TYPE = "billType"

        /**
         * These keys match the literals initData reads, so callers can build the intent with them.
         */
        const val EXTRA_PREVIEW_URL = "previewUrl"
        const val EXTRA_PREVIEW_TYPE = "previewType"
        const val EXTRA_PREVIEW_TITLE = "previewTitle"
    }
}
