/*
 * Hosts a web page in an X5 WebView inside a fragment and connects it to native code. initView
 * reads the URL and flags from the arguments, builds the web view with webViewClient and an
 * EasyChromeClient wired to onWebChromeListener, registers the androidJSBridge interface, and
 * loads the URL with a timestamp appended. Native code talks to the page through
 * evaluateJavascript calls, which are triggered by EventBus handlers, host setters and
 * page-finished callbacks. The page talks to native code through MobileJsInterface and
 * MySimpleJsListener. Static flags in Constants request a reload, a finish or a pending success
 * callback; onResume and the event handlers consume and reset them, and a meta-tag check after
 * each load reports to analytics and can cover the page.
 */
package com.talderia.core.h5

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.config.UrlConstants
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.AppManager
import com.peltafen.utils.utils.FileUtils
import com.peltafen.utils.utils.NetWorkUtil
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.R
import com.talderia.core.constants.Constants
import com.talderia.core.data.CustomHxSuccessEvent
import com.talderia.core.data.H5LocalStorageBean
import com.talderia.core.data.NavigateToDeliveryEvent
import com.talderia.core.data.RefreshH5Event
import com.talderia.core.data.ScanBackEvent
import com.talderia.core.data.TransferParamsEvent
import com.talderia.core.httpdns.WebViewHttpDns
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.umeng.analytics.MobclickAgent
import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * Registered with ARouter under this path. The URL, title and behaviour flags all arrive as
 * fragment arguments, which initView reads.
 */
@Route(path = "/h5/H5Fragment")
class H5Fragment : BaseFragment() {

    //-------------------------------------------------------------------------------------
    //    全局通道
    //-------------------------------------------------------------------------------------
    companion object {
        val TAG = "H5Fragment"
        /**
         * Request codes. FILECHOOSER and CAPTURE results are handled in onActivityResult and
         * forwarded to mUploadMessage. IMAGETAILOR is the code jumpTailorActivity uses to start
         * the crop screen.
         */
        private const val FILECHOOSER_RESULTCODE = 1
        private const val IMAGETAILOR_RESULTCODE = 2
        private const val REQUEST_CODE_CAPTURE_CAMEIA = 3

        /**
         * Static weak handle to the listener of the most recently initialised fragment. It lets
         * the static notifyHxSuccessFromWeb reach a live page without keeping a destroyed fragment
         * in memory. Only one fragment is reachable at a time: each initView overwrites it and
         * each onDestroy sets it to null.
         */
        private var hxJsListenerRef: WeakReference<MySimpleJsListener<EasyWebView>>? = null

        /**
         * Passing null clears the reference rather than wrapping null in a WeakReference.
         */
        private fun bindHxJsListener(listener: MySimpleJsListener<EasyWebView>?) {
            hxJsListenerRef = listener?.let { WeakReference(it) }
        }

        /**
         * Entry point that needs no fragment instance. If a bound listener is still alive, it is
         * notified at once. If it is not, because none was bound, it was cleared or it was
         * collected, NEED_HX_SUCCESS_CALLBACK is raised instead. A later
         * dispatchPendingHxSuccessCallbackIfNeeded, from onResume or the CustomHxSuccessEvent
         * handler, then delivers it.
         */
        @JvmStatic
        fun notifyHxSuccessFromWeb() {
            val listener = hxJsListenerRef?.get()
            if (listener != null) {
                listener.notifyHxSuccess()
            } else {
                Constants.NEED_HX_SUCCESS_CALLBACK = true
            }
        }
    }


    //-------------------------------------------------------------------------------------
    //    客户端
    //-------------------------------------------------------------------------------------
    private var mWebView: EasyWebView? = null
    /**
     * JSON text for the page's window.getOptionParams. It comes from the arguments or the
     * setOptionParams overloads. It is pushed on page finish when proactivelyParams is false, and
     * on every TransferParamsEvent.
     */
    var jsonOptionParams: String? = null
    private var jsInterface: MobileJsInterface? = null
    private var jsListener: MySimpleJsListener<EasyWebView>? = null

    /**
     * Pending file-input callback from the page. onActivityResult answers it with null on cancel
     * or failure and with an array of content URIs on success.
     */
    private var mUploadMessage: ValueCallback<Any>? = null

    //-------------------------------------------------------------------------------------
    //    参数
    //-------------------------------------------------------------------------------------
    val REG_PRODUCTID = ""
    /**
     * Page URL from the arguments. initView appends a timestamp to it, and that stamped value is
     * what onStartLoad reloads and what the meta check reports as initialUrl.
     */
    private var url: String? = null
    private var mCameraFilePath: String? = null
    private var xCustomViewCallback: IX5WebChromeClient.CustomViewCallback? = null
    /**
     * Full-screen view currently shown by the chrome client. Non-null means one is up, which makes
     * onShowCustomView refuse a second one and lets onHideCustomView act.
     */
    private var xCustomView: View? = null

    private var needTitle = false
    private var title: String? = null
    private var tvTitle: TextView? = null
    /**
     * Account token parsed from the URL in initView. It stays empty when the URL carries none, and
     * onResume then skips the account check.
     */
    private var appToken = ""

    /**
     * Values written into the page's localStorage at each page start and, once a page has loaded,
     * by transferLocalStorageBean.
     */
    private var localStorageBean: H5LocalStorageBean? = null
    private var queryDeliveryValue: String? = null
    var easyChromeClient: EasyChromeClient? = null
    private var proactivelyParams = false
    /**
     * Set on the first page finish and never reset. transferLocalStorageBean uses it to know it
     * can write to the page directly.
     */
    private var isFinish = false
    private var clientBillCallback: ((String) -> Unit)? = null
    private var onH5FragmentListener: OnH5FragmentListener? = null
    /**
     * Latch so the Office preview overlay is revealed at most once per fragment, whichever of the
     * timed checks or onReceivedError gets there first.
     */
    private var officePreviewToastShown = false
    private var tvOfficeError: TextView? = null


    override fun initTitle() {
        super.initTitle()
        // The home shortcut appears only when the app's activity stack holds more than two
        // activities. Both it and home_back return to the main screen with backToMain(true).
        if (AppManager.getAppManager().activityStack.size > 2) {
            requireView().findViewById<ImageView>(R.id.back_home).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.back_home).visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.back_home).setOnClickListener { JumpUtil.backToMain(true) }

        requireView().findViewById<Button>(R.id.home_back).setOnClickListener { JumpUtil.backToMain(true) }
    }

    override fun initLazy() {
        // Only switches to the error view when offline; the page itself is loaded in initView, not
        // here.
        if (!NetWorkUtil.isConnection(GlobalApplication.getContext())) {
            showErrorView()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_h5
    }

    override fun onErrorClick() {
        // A retry from the error view goes through onStartLoad. That does nothing while still
        // offline; otherwise it reloads the stored url, which already carries the initView
        // timestamp.
        onStartLoad()
    }

    override fun onStartLoad() {
        if (NetWorkUtil.isConnection(GlobalApplication.getContext())) {
            showSuccessView()
            reloadUrl(url)
        }
    }

    /**
     * True for the text editor page. For that page initView shows the action bar button, which
     * runs the page's saveHtml().
     */
    fun isWxMallEditProduct(): Boolean {
        return url != null && url!!.contains("/app/text-editor.html")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView(view: View) {
        super.initView(view)
        // All argument-driven setup runs only when arguments exist: the title bar, the editor
        // button, the appToken parsing and the slow-draw switch.
        if (arguments != null) {
            url = arguments!!.getString("intent_name_url")
            title = arguments!!.getString("title")
            queryDeliveryValue = arguments!!.getString("queryDeliveryValue")
            needTitle = arguments!!.getBoolean("intent_needtitle")
            jsonOptionParams = arguments!!.getString("jsonOptionParams")
            proactivelyParams = arguments!!.getBoolean("proactivelyParams")
            val needGetBitmap = arguments!!.getBoolean("needGetBitmap")

            tvTitle = view.findViewById(R.id.tv_title)
            requireView().findViewById<FrameLayout>(R.id.ll_title).visibility = if (needTitle) View.VISIBLE else View.GONE
            //  微商城 编辑商品详情
            if (isWxMallEditProduct()) {
                requireView().findViewById<TextView>(R.id.action_bar).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.action_bar).text = ""
                requireView().findViewById<TextView>(R.id.action_bar).setOnClickListener {
                    mWebView?.evaluateJavascript("javascript:saveHtml()", null)
                }
            } else {
                requireView().findViewById<TextView>(R.id.action_bar).visibility = View.GONE
            }

            //  判断是否多账户
            if (url!!.contains("&appToken=")) {
                // Example: for p?x=1&appToken=abc&b=2 the split gives [p?x=1, abc&b=2] and
                // substringBefore keeps abc. dropLastWhile removes an empty trailing piece, so a
                // URL ending in &appToken= leaves one element and appToken stays empty.
                val httpUrl = url!!.split("&appToken=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (httpUrl.size > 1) {
                    appToken = httpUrl[1].substringBefore("&")
                }
            }

            // Same parsing for a token that is the first query parameter. The ? is escaped because
            // split takes a regex here. If both forms occur, this later one wins.
            if (url!!.contains("?appToken=")) {
                val httpUrl = url!!.split("\\?appToken=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (httpUrl.size > 1) {
                    appToken = httpUrl[1].substringBefore("&");
                }
            }

            // Lets the system WebView draw the whole document rather than only the visible part,
            // for getBitmap. It is a process-wide switch and runs before the EasyWebView below is
            // created. It applies only when X5 is disabled and the caller set needGetBitmap.
            if (!MUserManager.getIsX5Enabled() && needGetBitmap) {
                android.webkit.WebView.enableSlowWholeDocumentDraw()
            }
        }

        // The web view is built in code with the application context and added to fl_content_h5
        // with MATCH_PARENT (-1) in both directions. The transparent background lets the container
        // show through until the page paints.
        mWebView = EasyWebView(GlobalApplication.getContext())
        mWebView!!.setBackgroundColor(0)
        mWebView!!.setLayerType(View.LAYER_TYPE_NONE, null)
        val params = FrameLayout.LayoutParams(-1, -1)
        requireView().findViewById<FrameLayout>(R.id.fl_content_h5).addView(mWebView, params)

        // The Office error overlay is added to the same FrameLayout after the web view. When made
        // visible, it draws on top of the page and covers it fully.
        tvOfficeError = TextView(GlobalApplication.getContext()).apply {
            text = "预览加载失败，请稍后重试或通过分享在其他设备查看"
            setTextColor(0xFF333333.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(60, 60, 60, 60)
            setBackgroundColor(0xFFFFFFFF.toInt())
            visibility = View.GONE
            setLineSpacing(8f, 1.2f)
        }
        val errorParams = FrameLayout.LayoutParams(-1, -1)
        requireView().findViewById<FrameLayout>(R.id.fl_content_h5).addView(tvOfficeError, errorParams)

        // The chrome client reports file chooser, full-screen view, title and progress events back
        // through onWebChromeListener.
        easyChromeClient = EasyChromeClient(mContext)
        easyChromeClient!!.setOnOpenFileChooserListener(onWebChromeListener)
        mWebView!!.setWebChromeClient(easyChromeClient)
        mWebView!!.setWebViewClient(webViewClient)

        // The Office viewer gets a fixed mobile browser user-agent string instead of the web
        // view's default.
        if (url?.contains("view.officeapps.live.com") == true) {
            mWebView!!.settings.userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        }

        // Cache-busting: appends the current milliseconds as a bare query token. For example, p
        // becomes p?<millis> and p?a=1 becomes p?a=1&<millis>. reloadUrl additionally clears the
        // cache before loading.
        url = url + if (url!!.contains("?")) "&" + System.currentTimeMillis() else "?" + System.currentTimeMillis()
        mWebView!!.getX5WebViewExtension()?.setVerticalScrollBarEnabled(false)
        mWebView!!.getX5WebViewExtension()?.setHorizontalScrollBarEnabled(false)
        reloadUrl(url)

        // Clears a reload request raised before this page existed, so onResume does not reload
        // right after this first load.
        Constants.NEED_REFRESH_H5PAGE = false
        // Back first walks the page's own history and closes the screen only when there is none
        // left.
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { if (canGoBack()) goBack() else finish() }

        jsInterface = MobileJsInterface()
        mWebView!!.addJavascriptInterface(jsInterface, "androidJSBridge")
        // The host activity is cast to BaseActivity, so the fragment must be hosted by one. The
        // listener created here handles bridge calls and is also bound for notifyHxSuccessFromWeb.
        if (mWebView != null && activity != null) {
            val baseActivity = activity as BaseActivity
            jsListener = MySimpleJsListener(baseActivity, mWebView!!, scopeProvider)
            jsInterface?.setJsListener(jsListener)
            bindHxJsListener(jsListener)
        }

        initEventBus()
    }

    override fun onResume() {
        super.onResume()
        // Timers are resumed here because onPause pauses them. The shared flags are then consumed
        // in order: reload, then finish, then the pending success callback. Each flag is reset
        // after use so it acts once.
        mWebView?.apply {
            onResume()
            resumeTimers()
            if (Constants.NEED_REFRESH_H5PAGE) {
                reload()
                Constants.NEED_REFRESH_H5PAGE = false
            }
            if (Constants.NEED_FINISH_H5PAGE) {
                finish()
                Constants.NEED_FINISH_H5PAGE = false
            }
            dispatchPendingHxSuccessCallbackIfNeeded()
        }

        //  多账户切换
        if (!TextUtils.isEmpty(appToken) && appToken != SpUtils.getString(GlobalApplication.getContext(), "sp_key_suppertoken")) {
            if (url!!.contains("&appToken=")) {
                finish()
            } else if (url!!.contains("?appToken=")) {
                finish()
            }
        }
    }

    /**
     * Receives the page's reply to dealBillData.
     */
    fun setClientBillCallBack(callback: (String) -> Unit) {
        clientBillCallback = callback
    }

    fun setmUploadMessage(mUploadMessage: ValueCallback<Any>) {
        this.mUploadMessage = mUploadMessage
    }

    /**
     * WebChromeListener回调
     */
    internal var onWebChromeListener: WebChromeListener = object : WebChromeListener {
        // Only stores the callback so onActivityResult can answer it later.
        override fun onOpenFileChoose(uploadMsg: ValueCallback<Any>) {
            setmUploadMessage(uploadMsg)
        }

        override fun onHidePicChose() {
            // Answers with null so the page's file input is released when the picker closes
            // without a choice.
            mUploadMessage?.onReceiveValue(null)
        }

        // Enters full screen and hides the page before the duplicate check. A second request while
        // one view is up is refused at once through its own callback, and the first view stays.
        override fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback) {
            full(true)
            requireView().findViewById<FrameLayout>(R.id.fl_content_h5).visibility = View.INVISIBLE
            if (xCustomView != null) {
                callback.onCustomViewHidden()
                return
            }
            requireView().findViewById<FrameLayout>(R.id.fl_top_content).addView(view)
            xCustomView = view
            xCustomViewCallback = callback
            requireView().findViewById<FrameLayout>(R.id.fl_top_content).visibility = View.VISIBLE
        }

        override fun onHideCustomView() {
            // Does nothing when no custom view is shown. Otherwise it undoes onShowCustomView: it
            // leaves full screen, detaches and forgets the view, tells the player it is hidden,
            // then shows the page again.
            if (xCustomView == null) {
                return
            }
            full(false)
            xCustomView!!.visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.fl_top_content).removeView(xCustomView)
            xCustomView = null
            requireView().findViewById<FrameLayout>(R.id.fl_top_content).visibility = View.GONE
            xCustomViewCallback!!.onCustomViewHidden()
            requireView().findViewById<FrameLayout>(R.id.fl_content_h5).visibility = View.VISIBLE
        }

        override fun onReceivedTitle(webView: WebView?, string: String?) {
            // A non-empty title argument always wins over the page's document title. The page
            // title is used only when no title was passed and needTitle is set.
            if (title == null || title!!.isEmpty()) {
                if (needTitle) {
                    tvTitle?.text = string
                }
            } else {
                tvTitle?.text = title
            }
        }

        override fun onProgressComplete() {
            // Runs after loading completes. With enforcement on, pages whose URL matches any
            // white-list entry are skipped; a null or empty list means every page is checked. With
            // enforcement off, the probe only records to analytics and never shows the error view.
            if (MUserManager.isNeedMetaCheckH5()) {
                val whiteList = MUserManager.getWebWhiteList()
                if (whiteList != null && whiteList.isNotEmpty()) {
                    val currentUrl = mWebView?.url ?: ""
                    val inWhiteList = whiteList.any { WebViewMetaChecker.matchesWhiteEntry(currentUrl, it) }
                    if (inWhiteList) {
                        return
                    }
                }
                checkMetaSignature()
            } else {
                checkMetaSignatureOnlyRecord()
            }
        }
    }

    internal var webViewClient: WebViewClient = object : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // The URL is decoded only for the log and the test below, and stays raw if decoding
            // throws. Both branches use the undecoded url and return true, so the web view never
            // follows a navigation by itself. The URL is either handed to an ACTION_VIEW intent or
            // reloaded through reloadUrl, which clears the cache first.
            var url2 = url
            try {
                url2 = URLDecoder.decode(url, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            Log.i("-->--", "EasyWebView=====shouldOverrideUrlLoading: ${url2!!}")
            if (url2.startsWith("")) {

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                mContext.startActivity(intent)
                return true
            } else {
                reloadUrl(url)
                return true
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // When a bean is set, its values are written again at the start of every navigation.
            localStorageBean?.let { localStorage() }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Marks the fragment loaded, hides the host's loading dialog, sends the app version
            // and notifies the host listener. Option params are pushed here only when
            // proactivelyParams is false; otherwise only TransferParamsEvent sends them.
            isFinish = true
            (activity as? BaseActivity)?.hideLoadingDialog()
            view.evaluateJavascript("javascript:setAppVersion(${UrlConstants.VERSION_NAME})", null)
            onH5FragmentListener?.onPageFinished(view, url)

            if (!jsonOptionParams.isNullOrEmpty() && !proactivelyParams) {
                transferParamsToH5()
            }

            //  Office 预览加载超时检测
            if (url?.contains("view.officeapps.live.com") == true) {
                // Office viewer pages can finish loading with an empty body, so the body's
                // innerText length is probed on a schedule. A result of "0" or "null" counts as
                // empty. Checks at 4, 6 and 9 seconds only record the result. Checks at 12 and 15
                // seconds reveal the overlay if the body is still empty, and
                // officePreviewToastShown limits this to one reveal.
                var lastCheckResult = ""
                val checkOfficeError: (Boolean) -> Unit = { showError ->
                    view.evaluateJavascript("javascript:(function(){return document.body ? document.body.innerText.length : 0;})()") { result ->
                        lastCheckResult = result ?: ""
                        if (showError && !officePreviewToastShown && (lastCheckResult == "0" || lastCheckResult == "null")) {
                            officePreviewToastShown = true
                            tvOfficeError?.visibility = View.VISIBLE
                        }
                    }
                }
                view.postDelayed({ checkOfficeError(false) }, 4000L)   //  第1次检测：4秒，仅记录
                view.postDelayed({ checkOfficeError(false) }, 6000L)   //  第2次检测：6秒，仅记录
                view.postDelayed({ checkOfficeError(false) }, 9000L)  //  第3次检测：9秒，仅记录
                view.postDelayed({ checkOfficeError(true) }, 12000L)  //  第4次检测：12秒，显示（仅首次）
                view.postDelayed({ checkOfficeError(true) }, 15000L)  //  第5次检测：15秒，显示（如果第4次未触发）
            }

            Log.i("-->--", "EasyWebView=====onPageFinished: ${url!!}")
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            // Every request is first offered to WebViewHttpDns. When it returns null, the default
            // handling loads the resource.
            return WebViewHttpDns.interceptX5(request) ?: super.shouldInterceptRequest(view, request)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Fires for any failed resource, not only the main page, so a failure of any request
            // to the Office viewer host reveals the overlay. The update is posted to the
            // activity's UI thread; when the fragment is detached, activity is null and nothing is
            // shown.
            super.onReceivedError(view, request, error)
            (activity as BaseActivity?)?.hideLoadingDialog()

            //  检测Office预览网络错误
            val requestUrl = request?.url?.toString() ?: ""
            if (requestUrl.contains("view.officeapps.live.com")) {
                activity?.runOnUiThread {
                    if (!officePreviewToastShown) {
                        officePreviewToastShown = true
                        tvOfficeError?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun full(enable: Boolean) {
        // FLAG_FULLSCREEN is changed on a copy of the window attributes, which only takes effect
        // when assigned back. LAYOUT_NO_LIMITS is set or cleared directly. Passing false clears
        // both flags.
        if (enable) {
            val lp = requireActivity().window.attributes
            lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            requireActivity().window.attributes = lp
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        } else {
            val attr = requireActivity().window.attributes
            attr.flags = attr.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            requireActivity().window.attributes = attr
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }

    /**
     * Returns the text after the first '=' in the first match of reg, or null when nothing
     * matches. Example: reg id=\d+ on p?id=42&x=1 matches id=42 and returns 42. A match without
     * '=' makes indexOf return -1, so the whole match is returned.
     */
    fun obtainParam(url: String, reg: String): String? {
        var productId: String? = null
        val pattern = Pattern.compile(reg)
        val matcher: Matcher = pattern.matcher(url)
        if (matcher.find()) {
            val str = matcher.group()
            productId = str.substring(str.indexOf("=") + 1)
        }
        return productId
    }

    /**
     * 带access-type请求头加载url
     */
    fun loadCookie(url: String) {
        // Loads with an extra access-type: app request header. Unlike reloadUrl, it does not clear
        // the cache, and it requires the web view to exist, so it must not be called after
        // onDestroy.
        val extraHeaders = HashMap<String, String>()
        extraHeaders["access-type"] = "app"
        mWebView!!.loadUrl(url, extraHeaders)

    }

    /**
     * 长截图
     */
    fun getBitmap(): Bitmap? {
        // On the system WebView, a full-length capture relies on the needGetBitmap argument, which
        // makes initView enable whole-document drawing before the view is created.
        return WebViewUtils.captureWebViewLollipop(mWebView)
    }

    override fun onPause() {
        super.onPause()
        mWebView?.apply {
            onPause()
            // pauseTimers pauses timers for every web view in the process, not just this one,
            // which is why onResume resumes them.
            pauseTimers()
        }
    }

    override fun onDestroy() {
        // Listeners are unbound first, so later bridge calls and notifyHxSuccessFromWeb no longer
        // reach this fragment. The page is then blanked and loading stopped before the clients are
        // removed. History and child views are cleared, the view is detached from its parent, and
        // only then destroyed.
        jsInterface?.setJsListener(null)
        bindHxJsListener(null)
        jsListener = null
        mWebView?.apply {
            loadUrl("about:blank")
            stopLoading()
            setWebViewClient(null)
            setWebChromeClient(null)
            loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            clearHistory()
            removeAllViews()
            (parent as ViewGroup).removeView(this@apply)
            destroy()
            mWebView = null
        }
        // The Office overlay is detached from the shared container as well and its field cleared.
        tvOfficeError?.let {
            val parent = it.parent as? ViewGroup
            parent?.removeView(it)
            tvOfficeError = null
        }
        // Hides the soft keyboard through the decor view's window token, so it does not stay open
        // after the page goes away.
        activity?.let { activityNonNull ->
            activityNonNull.window.peekDecorView()?.let { decorView ->
                val imm = activityNonNull.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(decorView.windowToken, 0)
            }
        }
        super.onDestroy()
    }

    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result other than OK, for any request code, answers the pending upload with null so
        // the page's file input is not left waiting.
        if (resultCode != Activity.RESULT_OK) {
            mUploadMessage?.onReceiveValue(null)
            return
        }
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (data == null) {
                mUploadMessage?.onReceiveValue(null)
                return
            }
            // 被选中文件的路径
            val mPicsSelectList: ArrayList<Uri> = arrayListOf()
            // The picker returns file paths under select_result. Each path becomes a content URI,
            // paths that yield null are dropped, and the page receives the rest as an array, which
            // may be empty.
            val list = data.getStringArrayListExtra("select_result")
            if (list != null) {
                for (path in list) {
                    val uri: Uri? = MpsUtils.getImageUri(mContext, path)
                    if (uri != null) mPicsSelectList.add(uri)
                }
            }
            mUploadMessage?.onReceiveValue(mPicsSelectList.toTypedArray())
        } else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
            val mPicsSelectList: ArrayList<Uri> = arrayListOf()
            // The camera photo is read from the chrome client's tempFile. If it is missing, the
            // page receives an empty array rather than null.
            val uri: Uri? = easyChromeClient?.tempFile?.path?.let { MpsUtils.getImageUri(mContext, it) }
            if (uri != null) mPicsSelectList.add(uri)
            mUploadMessage?.onReceiveValue(mPicsSelectList.toTypedArray())
        }
    }

    @Permission(permissions = [Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["", ""])
    private fun jumpTailorActivity() {
        // Reads the photo from the camera cache folder and answers the upload with null when it
        // cannot be decoded. Otherwise it saves the image and opens TailorActivity with the saved
        // result under IMAGETAILOR_RESULTCODE.
        val image: Bitmap? = BitmapFactory.decodeFile(FileUtils.getCacheDir(GlobalApplication.getContext(), "camera").path + "/image.jpg")
        if (image == null) {
            mUploadMessage?.onReceiveValue(null)
            return
        }
        try {
            val tempBitmap: Bitmap = compressBitmap(image)
            val intent = Intent(mContext, TailorActivity::class.java)
            intent.putExtra("result", FileUtils.saveImage(GlobalApplication.getContext(), tempBitmap) as Parcelable)
            startActivityForResult(intent, IMAGETAILOR_RESULTCODE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun compressBitmap(image: Bitmap): Bitmap {
        val compressNum = 30
        val outputStream = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, compressNum, outputStream)
        return image
    }

    fun canGoBack(): Boolean {
        // False once the web view has been destroyed.
        return mWebView?.canGoBack() ?: false
    }

    fun goBack() {
        mWebView?.goBack()
    }

    fun setOnH5FragmentListener(onH5FragmentListener: OnH5FragmentListener) {
        this.onH5FragmentListener = onH5FragmentListener
    }

    fun reloadUrl(url: String?) {
        // Does nothing for a null url or a destroyed view. Every load clears the cache, including
        // disk files, before calling EasyWebView's load.
        url ?: return
        mWebView?.apply {
            clearCache(true)
            load(url)
        }
    }

    fun <T> setOptionParams(item: T) {
        // Serialises any object with Gson. It only reaches the page on the next transfer, at page
        // finish or on TransferParamsEvent.
        jsonOptionParams = Gson().toJson(item)
    }

    fun setOptionParams(jsonString: String?) {
        jsonOptionParams = jsonString
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun transferParams(event: TransferParamsEvent) {
        transferParamsToH5()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getApiData(event: NavigateToDeliveryEvent) {
        // queryDeliveryValue is inserted unquoted, so the page receives it as a script expression,
        // and a null value becomes the literal null.
        mWebView?.evaluateJavascript("javascript:navigateToDeliveryValue($queryDeliveryValue)", null)
    }

    fun transferParamsToH5() {
        // quote turns the text into a JavaScript string literal with quotes and escapes, so the
        // page receives a string it must parse itself. A null jsonOptionParams is sent as the
        // quoted text null.
        mWebView?.evaluateJavascript("javascript:window.getOptionParams(${JSONObject.quote(jsonOptionParams.toString())})", null)
    }

    fun localStorage() {
        // Values are inserted unquoted and setItem stores each as a string. A missing bean writes
        // the text null for all three keys.
        mWebView?.evaluateJavascript("javascript:window.localStorage.setItem('startTime', ${localStorageBean?.startTime})", null)
        mWebView?.evaluateJavascript("javascript:window.localStorage.setItem('endTime', ${localStorageBean?.endTime})", null)
        mWebView?.evaluateJavascript("javascript:window.localStorage.setItem('groupByParam', ${localStorageBean?.groupByParam})", null)
    }

    fun setH5LocalStorageBean(h5LocalStorageBean: H5LocalStorageBean?) {
        localStorageBean = h5LocalStorageBean
    }

    fun transferLocalStorageBean(localStorageBean: H5LocalStorageBean?) {
        // Before the first page finishes, only stores the bean, and onPageStarted writes it on the
        // next navigation. Afterwards, a bean with a startTime is written at once and
        // window.getOptionParams() is called with no argument.
        this.localStorageBean = localStorageBean
        if (isFinish && localStorageBean?.startTime != null) {
            localStorage()
            mWebView?.evaluateJavascript("javascript:window.getOptionParams()", null)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun scanBackEvent(event: ScanBackEvent) {
        // The scan result is sent quoted as a JavaScript string; a null str arrives as the string
        // null.
        mWebView?.evaluateJavascript("javascript:window.valueTransmitToH5(${JSONObject.quote(event.str.toString())})", null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun valueTransmitToH5(event: RefreshH5Event) {
        // Delivers only to the page whose URL contains the event URL, with every slash and #
        // removed from both. Example: current h/app/#/order?x=1 reduces to happorder?x=1, event
        // /order reduces to order, and the first contains the second. An empty event URL matches
        // every page, and event.text is inserted unquoted.
        val currentUrl = mWebView?.url?.replace("/", "")?.replace("#", "")
        val eventUrl = event.url?.replace("/", "")?.replace("#", "")
        if (currentUrl != null && currentUrl.contains(eventUrl.toString())) {
            mWebView?.evaluateJavascript("javascript:window.valueTransmitToH5(${event.text})", null)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCustomHxSuccess(event: CustomHxSuccessEvent) {
        // Raises the shared flag first. If this fragment cannot deliver now, the callback stays
        // pending for the next onResume.
        Constants.NEED_HX_SUCCESS_CALLBACK = true
        dispatchPendingHxSuccessCallbackIfNeeded()
    }

    fun dispatchPendingHxSuccessCallbackIfNeeded() {
        // Delivers at most one pending success callback. The flag is cleared only once a listener
        // and a live web view are confirmed; otherwise it stays set for a later try. Delivery is
        // queued on the root view's message queue when the view exists, and runs at once
        // otherwise.
        if (!Constants.NEED_HX_SUCCESS_CALLBACK) {
            return
        }
        val listener = jsListener ?: return
        mWebView ?: return
        Constants.NEED_HX_SUCCESS_CALLBACK = false
        val rootView = view
        if (rootView != null) {
            rootView.post {
                listener.notifyHxSuccess()
            }
        } else {
            listener.notifyHxSuccess()
        }
    }

    fun dealBillData() {
        // evaluateJavascript hands back the handler's return value as JSON text. Null or blank
        // replies are dropped and never reach clientBillCallback.
        mWebView?.evaluateJavascript("javascript:window.appBridge.receiveGetStoresAndTime.handler()") {
            if (!it.isNullOrBlank()) {
                clientBillCallback?.invoke(it)
            }
        }
    }

    /**
     * 旋转PC屏幕
     * */
    fun rotateThePCScreen() {
        mWebView?.evaluateJavascript("javascript:window.rotateScreen()", null)
    }

    /**
     * 检测WebView页面中的DNS安全验证信息
     * 从页面的meta标签中获取签名信息，判断是否阻断请求
     */
    private fun checkMetaSignature() {
        // Probes the server-signature and domain-verification meta tags, the title and readyState
        // in one script. The script returns a JSON string, or an error object if it throws.
        // WebViewMetaChecker.parseJsJson decodes the reply. A pass hides the error view, and a
        // fail or decode error shows it. Each outcome goes to analytics with the stamped and live
        // URLs, the phone number and a timestamp.
        val currentUrl: String = mWebView?.url ?: ""
        val initialUrl: String = url ?: ""
        val phoneNumber: String = MUserManager.getPhoneNumberFinal() ?: ""

        // Missing tags become empty strings, while signatureExists and verificationExists tell a
        // missing tag apart from an empty one.
        mWebView?.evaluateJavascript("""
(function() {
    try {
        var s1 = document.querySelector('meta[name="server-signature"]');
        var signature = s1 ? (s1.content || "") : "";

        var s2 = document.querySelector('meta[name="domain-verification"]');
        var verification = s2 ? (s2.content || "") : "";

        var title = document.title;
        if (!title || typeof title !== 'string') title = "";

        var state = document.readyState;
        if (!state) state = "";

        var result = {
            signature: signature,
            verification: verification,
            readyState: state,
            signatureExists: !!s1,
            verificationExists: !!s2,
            pageTitle: title
        };

        return JSON.stringify(result);
    } catch (e) {
        return JSON.stringify({
            error: e.message ? String(e.message) : "unknown"
        });
    }
})();
""") { value ->
            // 去掉首尾空白；结果是 JSON 编码的字符串，由 WebViewMetaChecker 解码
            var resultStr = value?.trim() ?: ""

            try {
                val jsonObject = WebViewMetaChecker.parseJsJson(resultStr)
                val signature = jsonObject.optString("signature")
                val verification = jsonObject.optString("verification")
                val readyState = jsonObject.optString("readyState", "unknown")
                val signatureExists = jsonObject.optBoolean("signatureExists", false)
                val verificationExists = jsonObject.optBoolean("verificationExists", false)
                val pageTitle = jsonObject.optString("pageTitle", "")

                // ════════════════════════════════════════════════════════
                // 详细的判断逻辑
                // ════════════════════════════════════════════════════════
                if (signature.startsWith("") && verification == "") {
                    //  检测通过 - 隐藏错误视图
                    Log.d("DNSCheck", "")
                    hideH5ErrorView()
                    // 通过检测成功有结果记录
                    val data = HashMap<String, String>()
                    data["result"] = value
                    data["url"] = url ?: ""
                    data["initialUrl"] = initialUrl
                    data["currentUrl"] = currentUrl
                    // urlMatch compares the stamped url with the live URL, so any redirect or
                    // in-page navigation makes it false.
                    data["urlMatch"] = (initialUrl == currentUrl).toString()
                    data["phoneNumber"] = phoneNumber
                    data["readyState"] = readyState
                    data["signatureExists"] = signatureExists.toString()
                    data["verificationExists"] = verificationExists.toString()
                    data["pageTitle"] = pageTitle
                    data["timestamp"] = (System.currentTimeMillis()).toString()
                    MobclickAgent.onEvent(context, "webview_check_success", data)
                } else {
                    //  检测失败 - 1. 显示错误视图, 2. 记录失败详情
                    showH5ErrorView()
                    val data = HashMap<String, String>()
                    data["result"] = value // 原始JS返回结果
                    data["url"] = url ?: ""
                    data["initialUrl"] = initialUrl
                    data["currentUrl"] = currentUrl
                    data["urlMatch"] = (initialUrl == currentUrl).toString()
                    data["phoneNumber"] = phoneNumber
                    data["readyState"] = readyState
                    data["signatureExists"] = signatureExists.toString()
                    data["verificationExists"] = verificationExists.toString()
                    data["pageTitle"] = pageTitle
                    data["signature"] = signature
                    data["verification"] = verification
                    data["timestamp"] = (System.currentTimeMillis()).toString()
                    MobclickAgent.onEvent(context, "webview_check_failed", data)
                }

            } catch (e: JSONException) {
                // Only JSONException is caught. It shows the error view and logs
                // webview_check_exception without the tag fields.
                e.printStackTrace()
                //  异常处理 - 显示错误视图
                showH5ErrorView()

                // JSON解析异常记录
                val data = HashMap<String, String>()
                data["result"] = value // 原始JS返回结果
                data["url"] = url ?: ""
                data["initialUrl"] = initialUrl
                data["currentUrl"] = currentUrl
                data["urlMatch"] = (initialUrl == currentUrl).toString()
                data["phoneNumber"] = phoneNumber
                data["readyState"] = "unknown"
                data["timestamp"] = (System.currentTimeMillis()).toString()
                MobclickAgent.onEvent(context, "webview_check_exception", data)
            }
        }
    }

    private fun checkMetaSignatureOnlyRecord() {
        // Sends the same probe and the same analytics events as checkMetaSignature, each tagged
        // noHandle=1, but never touches the error view, so the page stays usable whatever the
        // result. This script has no try block. It leaves a missing tag's content undefined, and
        // JSON.stringify drops undefined values from the object.
        val currentUrl = mWebView?.url ?: ""
        val initialUrl = url ?: ""
        val phoneNumber = MUserManager.getPhoneNumberFinal() ?: ""

        mWebView?.evaluateJavascript("""
        (function() {
            var signature = document.querySelector('meta[name="server-signature"]')?.content;
            var verification = document.querySelector('meta[name="domain-verification"]')?.content;
            var readyState = document.readyState;
            var signatureExists = document.querySelector('meta[name="server-signature"]') !== null;
            var verificationExists = document.querySelector('meta[name="domain-verification"]') !== null;
            var pageTitle = document.title || '';
            return JSON.stringify({
                signature: signature,
                verification: verification,
                readyState: readyState,
                signatureExists: signatureExists,
                verificationExists: verificationExists,
                pageTitle: pageTitle
            });
        })();
        """) { value ->
            val resultStr = value?.trim() ?: ""
            try {
                val jsonObject = WebViewMetaChecker.parseJsJson(resultStr)
                val signature = jsonObject.optString("signature")
                val verification = jsonObject.optString("verification")
                val readyState = jsonObject.optString("readyState", "unknown")
                val signatureExists = jsonObject.optBoolean("signatureExists", false)
                val verificationExists = jsonObject.optBoolean("verificationExists", false)
                val pageTitle = jsonObject.optString("pageTitle", "")
                if (signature.startsWith("") && verification == "") {
                    Log.d("DNSCheck", "")
                    val data = HashMap<String, String>()
                    data["result"] = value
                    data["url"] = url ?: ""
                    data["initialUrl"] = initialUrl
                    data["currentUrl"] = currentUrl
                    data["urlMatch"] = (initialUrl == currentUrl).toString()
                    data["phoneNumber"] = phoneNumber
                    data["readyState"] = readyState
                    data["signatureExists"] = signatureExists.toString()
                    data["verificationExists"] = verificationExists.toString()
                    data["pageTitle"] = pageTitle
                    data["noHandle"] = "1"
                    data["timestamp"] = (System.currentTimeMillis()).toString()
                    MobclickAgent.onEvent(context, "webview_check_success", data)
                } else {
                    val data = HashMap<String, String>()
                    data["result"] = value
                    data["url"] = url ?: ""
                    data["initialUrl"] = initialUrl
                    data["currentUrl"] = currentUrl
                    data["urlMatch"] = (initialUrl == currentUrl).toString()
                    data["phoneNumber"] = phoneNumber
                    data["readyState"] = readyState
                    data["signatureExists"] = signatureExists.toString()
                    data["verificationExists"] = verificationExists.toString()
                    data["pageTitle"] = pageTitle
                    data["signature"] = signature
                    data["verification"] = verification
                    data["noHandle"] = "1"
                    data["timestamp"] = (System.currentTimeMillis()).toString()
                    MobclickAgent.onEvent(context, "webview_check_failed", data)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                val data = HashMap<String, String>()
                data["result"] = value
                data["url"] = url ?: ""
                data["initialUrl"] = initialUrl
                data["currentUrl"] = currentUrl
                data["urlMatch"] = (initialUrl == currentUrl).toString()
                data["phoneNumber"] = phoneNumber
                data["readyState"] = "unknown"
                data["timestamp"] = (System.currentTimeMillis()).toString()
                MobclickAgent.onEvent(context, "webview_check_exception", data)
            }
        }
    }

    /**
     * 显示H5错误视图
     * 1. 错误视图可见
     * 2. 标题栏隐藏
     */
    fun showH5ErrorView() {
        // Called from checkMetaSignature's reply callback. Both views are looked up on every call
        // rather than cached.
        requireView().findViewById<FrameLayout>(R.id.error_h5)?.visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.ll_title)?.visibility = View.GONE
    }

    /**
     * 隐藏H5错误视图
     * 1. 错误视图隐藏
     * 2. 标题栏根据需求显示
     */
    fun hideH5ErrorView() {
        requireView().findViewById<FrameLayout>(R.id.error_h5)?.visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.ll_title)?.visibility =
            if (needTitle) View.VISIBLE else View.GONE

    }

}
