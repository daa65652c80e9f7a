/*
 * Runs a scan-to-order screen: a code read by the camera scanner view (RemoteView) or typed by a
 * hardware scan gun into et_search reaches getSkuDataAdd, which looks the product up for the
 * current customer or supplier. Multi-spec products go to SkuAddActivity and come back through
 * onScanSpecSelected; other products pass through dealSkuDataFinal into dealProductAdd. One
 * pending line lives in currentData and the editable panel: a repeat scan of the same product
 * merges quantities, while a different product first posts the old line to the order page as an
 * AddProductsEvent on EventBus, which onDestroyView also does for the last line. scanCount keeps
 * the net quantity for the top counter. Camera creation, start, pause and release follow the
 * fragment lifecycle, setUserVisibleHint and the chosen scan mode, and capture resumes after each
 * scan when EventResumeCapture arrives.
 */
package com.talderia.simple_order.order

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.huawei.hms.hmsscankit.RemoteView
import com.king.zxing.ViewfinderView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.constants.Constants
import com.talderia.core.data.AddProductToSearchViewEvent
import com.talderia.core.data.AddProductsEvent
import com.talderia.core.data.EventResumeCapture
import com.talderia.core.data.GoodsCategoryLinkDTOBean
import com.talderia.core.data.PricePrecision
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.SkuAddFail
import com.talderia.core.spinner.BaseArrayAdapter
import com.talderia.core.utils.DeepCopyUtils
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.addInputVisibleListener
import com.talderia.core.utils.numAddStr
import com.talderia.core.utils.numMulStr
import com.talderia.core.utils.numSubStr
import com.talderia.core.utils.SearchUtil
import com.talderia.core.utils.SimpleArith
import com.talderia.core.utils.SystemUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.form.SimpleGoodsList
import com.talderia.simple_order.view.FloatingPriceUnitDialog
import com.talderia.simple_order.view.SimpleOrderPricePopWin
import com.talderia.simple_order.view.SimpleUnitBaseDialog
import com.talderia.simple_order.view.SimpleUnitEditDialog

import com.uber.autodispose.AutoDispose

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlin.math.abs

/**
 * @Description 扫码下单
 */
class ScanOrderFragment : BaseFragment() {

    /**
     * Set only by setUserVisibleHint; while false, ensureRemoteViewForCamera, resumeScan and
     * startRemoteViewScanningIfReady do nothing, so the camera is never built or resumed for a
     * page that is off screen.
     */
    var isVisibleToUser: Boolean = false
    /**
     * Kept from onCreate because the camera view is built later, on demand, and
     * ensureRemoteViewForCamera passes this bundle to its onCreate.
     */
    var savedInstanceState: Bundle? = null
    /**
     * Non-null only in camera mode once ensureRemoteViewForCamera has built it;
     * releaseRemoteViewForGun destroys it and sets it back to null, so the next camera activation
     * builds a fresh one.
     */
    var remoteView: RemoteView? = null   // 华为扫码控件
    /**
     * Pixel sizes computed once at construction through the application context, which exists
     * before the fragment is attached.
     */
    var size60 = UIUtils.dip2px(GlobalApplication.getContext(), 60)
    var size85 = UIUtils.dip2px(GlobalApplication.getContext(), 85)
    /**
     * Half of this height, converted to pixels, becomes a negative translationY on the scanner
     * container; at a density of 2, 215dp is 430px and the container moves up 215px.
     */
    private val VIEWFINDER_PADDING_BOTTOM_DP = 215 //扫描框底部可能需要为按钮留一定空间
    /**
     * Carries the delayed scan resumes and focus retries; onDestroyView clears its queue and nulls
     * it, so later posts through handler?. are dropped.
     */
    private var handler: Handler? = Handler()
    /**
     * The single line shown in the product panel; null means no line is pending. Field edits write
     * straight into it, and it is posted to the order page when a different product replaces it or
     * when the view is destroyed.
     */
    var currentData: ProductBean? = null
    /**
     * The system unit of the first SKU that is currently selected; it stays null for custom units
     * and when the line's unit name matches none of the SKU's units.
     */
    var choseUnitBean: ProductUnitBean? = null      // 当前选中单位
    /**
     * Last quantity string written into et_num by checkStockAndCalculateAfterNum; the quantity
     * watcher ignores a text whose numeric value equals it, which keeps the code's own setText
     * from running the check again. Reset to null when a new line is rendered.
     */
    var tempText: String? = null
    protected var type: Int = -1
    /**
     * Remembers the checked radio id of the sell/refund group; it is updated in the group listener
     * and on the initial check in initUI.
     */
    var lastCheckId = 0
    /**
     * Persisted under the key SCAN_CHOSE_TYPE; when false, each completed add and each stock
     * refusal in dealSkuDataFinal ends the screen instead of resuming capture.
     */
    var needContinuationScan = true     // 是否持续扫描
    /**
     * Read from the arguments in initView; it decides which partner id field the lookup fills,
     * which labels show and which stock rule checkStockAndCalculateAfterNum applies.
     */
    private var personType = 1     // 1客户 2供应商
    /**
     * Partner id from the argument id; when it is null or empty, hasScanLastBuyPriceHint always
     * reports no recent-price hint.
     */
    private var partnerId: String? = null
    /**
     * Evaluated once when the fragment is constructed; when true, neither the quantity edits nor
     * dealSkuDataFinal compare against stock.
     */
    val overSell: Boolean = MpsUtils.hasConfigCheck("simple_allot_oversell")
    /**
     * Rounding mode and scale that getTransMoney uses for every line amount.
     */
    var roundMode: PricePrecision = MpsUtils.getPricePrecision()
    var roundSize = UIUtils.dip2px(GlobalApplication.getContext(), 4)
    /**
     * Spinner position of the unit in effect, or -1 before any product is rendered; the adapter
     * callback returns early when the tapped position equals it, and the add entries snap back to
     * it.
     */
    var unitPosition = -1  // 当前选中单位的位置
    /**
     * Net quantity scanned on this screen, kept as a decimal string; it rises with adds and
     * merges, moves by the difference on quantity edits and drops by a deleted line's quantity.
     */
    var scanCount = "0"     // 当前扫码总数量
    /**
     * Product last rendered by setPageData; initUnitSpinner dereferences it with !! to pick the
     * add-entry label, so setPageData assigns it before the spinner is built.
     */
    var mProductBean: ProductBean? = null  // 商品数据
    /**
     * At most one popup exists at a time: showLastPricePop dismisses the previous instance before
     * creating a new one.
     */
    var pricePopWin: SimpleOrderPricePopWin? = null // 价格弹窗
    /**
     * Registered on the ll_num view tree by setupPricePopKeyboardReposition and removed again in
     * onDestroyView.
     */
    private var pricePopKeyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null // 键盘弹出监听者
    /**
     * True after typing in the price field or tapping the badge with a recent-price hint; while
     * true, handleBelowCostHintChange refreshes the popup instead of closing it when the price is
     * no longer below cost.
     */
    private var lastPricePopFromFocus: Boolean = false // 上次显示最近购买弹窗时是否是因为点击价格输入框获取焦点触发的

    override fun getLayoutId(): Int {
        return R.layout.fragment_qr_order_scan
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The bundle is stored before super.onCreate so it is at hand whenever the camera view is
        // created later.
        this.savedInstanceState = savedInstanceState
        super.onCreate(savedInstanceState)
    }

    override fun initView(view: View) {
        super.initView(view)
        // The scanner container starts hidden; it is shown only while camera mode is active, by
        // startRemoteViewScanningIfReady, resumeScan or changeScanType.
        requireView().findViewById<FrameLayout>(R.id.rim)?.visibility = View.GONE
        // 设置扫码偏好
        Constants.useScanType = KVUtils.get().getBoolean("Constants.useScanType", true)
        // 设置扫码是否播放声音
        Constants.SCAN_PLAY_VOICE = KVUtils.get().getBoolean("SCAN_PLAY_VOICE", true)
        // 设置是否持续扫码
        needContinuationScan = KVUtils.get().getBoolean("SCAN_CHOSE_TYPE", true)
        // personType falls back to 1 both when the argument is absent and when there are no
        // arguments at all.
        personType = arguments?.getInt("personType", 1) ?: 1
        partnerId = arguments?.getString("id")
        // The switch icon is visible only while updateFloatingPriceUnitUi finds an assist
        // selection unit, and showPriceUnitChooser returns without a dialog when the line lacks a
        // base or an assist unit.
        requireView().findViewById<ImageView>(R.id.iv_price_unit_switch)?.setOnClickListener {
            showPriceUnitChooser()
        }
        // 点击非价格键盘的空白区域隐藏弹窗
        requireView().findViewById<View>(R.id.view_frame).setOnClickListener {
            // dismissPricePop also resets lastPricePopFromFocus, so the next price edit starts
            // again from the below-cost rule.
            dismissPricePop()
        }
    }

    /**
     * @description 设置扫码控件，避免重复创建
     */
    private fun ensureRemoteViewForCamera() {
        // Guarded so that its many callers (onStart, onResume, setUserVisibleHint, changeScanType,
        // startRemoteViewScanningIfReady) build at most one view: it returns in gun mode, while
        // hidden, when a view already exists, and when the activity or container is missing.
        if (!Constants.useScanType || !isVisibleToUser || remoteView != null) return
        val act = activity ?: return
        val container = requireView().findViewById<FrameLayout>(R.id.rim) ?: return
        remoteView = RemoteView.Builder()
            .setContext(act)
            .setFormat(8191)
            .build()
        // Of each result batch only the first entry is used, and only when its originalValue is
        // non-empty; onResultCallback then pauses scanning and starts the lookup.
        remoteView?.setOnResultCallback {
            if (it != null && it.isNotEmpty() && it[0] != null && !TextUtils.isEmpty(it[0].originalValue)) {
                val result = it[0].originalValue
                onResultCallback(result)
            }
        }
        // The view is created after the fragment's own onCreate has run, so the saved bundle is
        // forwarded to it by hand.
        remoteView?.onCreate(savedInstanceState)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        container.addView(remoteView, params)
        // Moves the whole container up by half of VIEWFINDER_PADDING_BOTTOM_DP, so the viewfinder
        // sits higher on screen.
        container.translationY =
            -UIUtils.dip2px(GlobalApplication.getContext(), VIEWFINDER_PADDING_BOTTOM_DP) / 2f
    }

    /**
     * @description 切换为扫码枪模式时释放相机扫码控件，减少后台识别
     */
    private fun releaseRemoteViewForGun() {
        // Each teardown call sits in its own try so that one call throwing in the view's current
        // state does not skip the later steps; the order is pause scanning, pause, stop, destroy,
        // then detach from the parent.
        val rv = remoteView ?: return
        try {
            rv.pauseContinuouslyScan()
        } catch (_: Exception) {
        }
        try {
            rv.onPause()
        } catch (_: Exception) {
        }
        try {
            rv.onStop()
        } catch (_: Exception) {
        }
        try {
            rv.onDestroy()
        } catch (_: Exception) {
        }
        try {
            (rv.parent as? ViewGroup)?.removeView(rv)
        } catch (_: Exception) {
        }
        // Nulling the field lets ensureRemoteViewForCamera build a new view on the next switch
        // back to camera mode.
        remoteView = null
    }

    /**
     * @description 扫码枪输入框 requestFocus，等待扫枪输入；延迟执行以等待页面切换完成
     */
    private fun requestGunSearchFocusDeferred() {
        // The field is looked up when the runnable runs, not when it is posted, so it uses
        // whatever view exists at that moment.
        val runnable = Runnable {
            requireView().findViewById<EditText>(R.id.et_search)?.requestFocus()
        }
        // With a view present, focus is requested after 150ms; only when view is null does the
        // elvis branch wait 200ms on handler, check isAdded and try the 150ms post again, doing
        // nothing if the view is still null.
        view?.postDelayed(runnable, 150)
            ?: handler?.postDelayed({
                if (!isAdded) return@postDelayed
                view?.postDelayed(runnable, 150)
            }, 200)
    }

    /**
     * @description 开启扫码控件
     */
    private fun startRemoteViewScanningIfReady() {
        // Like ensureRemoteViewForCamera, this does nothing in gun mode or while the page is
        // hidden.
        if (!Constants.useScanType || !isVisibleToUser) return
        ensureRemoteViewForCamera()
        val rv = remoteView ?: return
        requireView().findViewById<FrameLayout>(R.id.rim)?.visibility = View.VISIBLE
        // The container is made visible even when not yet resumed; the start calls are then left
        // to onStart and onResume.
        if (!isResumed) return
        try {
            rv.onStart()
            rv.onResume()
            rv.resumeContinuouslyScan()
        } catch (_: Exception) {
        }
    }

    override fun initLazy() {
        // initEventBus runs before initUI; initUI looks every control up through requireView, so
        // it needs the inflated view.
        super.initLazy()
        initEventBus()
        initUI()
    }

    override fun onStart() {
        super.onStart()
        // Only a visible page in camera mode touches the camera view; the view may be created here
        // when setUserVisibleHint arrived before the fragment started.
        if (!isVisibleToUser || !Constants.useScanType) return
        ensureRemoteViewForCamera()
        remoteView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Visible in camera mode: build if needed, resume the view and restart continuous
        // scanning. Visible in gun mode: focus et_search so the next gun read lands there. Hidden:
        // pause continuous scanning 200ms later through a post on the container.
        if (isVisibleToUser) {
            if (Constants.useScanType) {
                ensureRemoteViewForCamera()
                remoteView?.onResume()
                resumeScan()
            } else {
                requestGunSearchFocusDeferred()
            }
        } else {
            requireView().findViewById<FrameLayout>(R.id.rim)?.postDelayed({
                pauseScan()
            }, 200)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Stored first because every later guard reads it. Hiding closes the price popup and
        // pauses with needStop, so the camera view is also stopped; showing either starts the
        // camera or focuses the gun field.
        this.isVisibleToUser = isVisibleToUser
        if (!isVisibleToUser) {
            dismissPricePop()
            pauseScan(true)
            return
        }
        if (Constants.useScanType) {
            ensureRemoteViewForCamera()
            startRemoteViewScanningIfReady()
        } else {
            requestGunSearchFocusDeferred()
        }
    }

    override fun onPause() {
        // The popup is closed and continuous scanning paused before the camera view receives its
        // own onPause.
        super.onPause()
        dismissPricePop()
        pauseScan()
        if (Constants.useScanType) remoteView?.onPause()
    }

    override fun onStop() {
        // In gun mode the camera view has already been released, so only camera mode forwards
        // onStop.
        super.onStop()
        if (Constants.useScanType) remoteView?.onStop()
    }

    /**
     * @description 恢复扫描
     */
    private fun resumeScan(needStart: Boolean = false) {
        // Returns in gun mode and while hidden; otherwise restarts continuous recognition and
        // shows the container if it was hidden. Exceptions from the camera view are swallowed.
        if (!Constants.useScanType || !isVisibleToUser) return
        try {
            remoteView?.resumeContinuouslyScan()
            if (requireView().findViewById<FrameLayout>(R.id.rim)?.visibility != View.VISIBLE) {
                requireView().findViewById<FrameLayout>(R.id.rim)?.visibility = View.VISIBLE
            }
        } catch (_: Exception) {
        }
    }

    /**
     * 停止扫描
     */
    private fun pauseScan(needStop: Boolean = false) {
        // Works in either mode; with needStop the camera view's onStop also runs, as
        // setUserVisibleHint(false) and changeScanType require. A null view makes it a no-op and
        // exceptions are swallowed.
        try {
            remoteView?.pauseContinuouslyScan()
            if (needStop) {
                remoteView?.onStop()
            }
        } catch (_: Exception) {
        }
    }

    fun showScanSetDialog() {
        // The dialog's second value means the opposite of needContinuationScan: it is stored
        // negated and fed back negated through setRadioCheck, so both directions agree.
        // useScanType is assigned before changeScanType because changeScanType reads it.
        val dialog = ScanSetDialog(mContext) { v1, v2, v3 ->
            Constants.useScanType = v1
            KVUtils.get().putBoolean("Constants.useScanType", Constants.useScanType)
            changeScanType()
            needContinuationScan = !v2
            KVUtils.get().putBoolean("SCAN_CHOSE_TYPE", needContinuationScan)
            Constants.SCAN_PLAY_VOICE = v3
            KVUtils.get().putBoolean("SCAN_PLAY_VOICE", v3)
        }
        dialog.setRadioCheck(Constants.useScanType, !needContinuationScan, Constants.SCAN_PLAY_VOICE)
        dialog.show()
    }

    override fun onDestroyView() {
        // 销毁时隐藏弹窗，移除键盘监听
        dismissPricePop()
        // The layout listener is removed while the view still exists, since the lookup goes
        // through requireView.
        pricePopKeyboardLayoutListener?.let {
            requireView().findViewById<LinearLayout>(R.id.ll_num)?.viewTreeObserver?.removeOnGlobalLayoutListener(
                it
            )
        }
        pricePopKeyboardLayoutListener = null
        super.onDestroyView()
        // Passing 0 for both animations makes the activity switch without a transition.
        activity?.overridePendingTransition(0, 0)
        // Clearing the handler drops pending resumeScan posts and focus retries that would
        // otherwise run after the view is gone.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        // The gun-mode release doubles as full teardown of the camera view here.
        releaseRemoteViewForGun()
        // A line still pending, including one parked by continue scan, is posted to the order
        // page; its remark is put back into et_remarks first because dealSkuDataForResult reads
        // the remark from that field.
        if (currentData != null) {
            restoreParkedRemark()
            dealSkuDataForResult()
        }
    }

    fun initUI() {
        // The scan mode is read from storage again here, so initUI renders with the stored
        // preference.
        Constants.useScanType = KVUtils.get().getBoolean("Constants.useScanType", true)
        // Panel and bottom buttons start hidden; nothing shows until a product is added.
        clearProductPanel()
        requireView().findViewById<LinearLayout>(R.id.ll_bottom_buttons).visibility = View.GONE
        // 根据传过来的参数显示隐藏部分UI,初始化数据
        if (personType == 1) {
            requireView().findViewById<RadioButton>(R.id.rb_sell).text = "卖货"
        } else {
            requireView().findViewById<RadioButton>(R.id.rb_sell).text = "采购"
        }
        // Applies the scan mode before the listeners are attached, showing either the camera or
        // the gun field.
        changeScanType()
        // 选中事件
        requireView().findViewById<RadioGroup>(R.id.rg_view)
            .setOnCheckedChangeListener { _, checkedId: Int ->
                if (checkedId == R.id.rb_sell) {
                    // checkedTypeIsSell is shared through Constants: 0 for selling, 1 for refund.
                    // dealSkuDataFinal reads it to choose a quantity of 1 or -1 and to decide
                    // whether stock is checked.
                    Constants.checkedTypeIsSell = 0
                } else if (checkedId == R.id.rb_refund) {
                    Constants.checkedTypeIsSell = 1
                }
                lastCheckId = checkedId
            }
        MpsUtils.setViewVisible(
            View.VISIBLE,
            requireView().findViewById<TextView>(R.id.tv_priceN),
            requireView().findViewById<FrameLayout>(R.id.ll_price)
        )
        if (personType == 1) {
            requireView().findViewById<TextView>(R.id.tv_priceN).text = "销售价"
        } else {
            requireView().findViewById<TextView>(R.id.tv_priceN).text = "进货价"
        }
        requireView().findViewById<RadioGroup>(R.id.rg_view).visibility = View.VISIBLE
        // Prefers the sell button when it is visible and otherwise checks refund, setting
        // lastCheckId and checkedTypeIsSell alongside the check.
        if (requireView().findViewById<RadioButton>(R.id.rb_sell).visibility == View.VISIBLE) {
            requireView().findViewById<RadioButton>(R.id.rb_sell).isChecked = true
            lastCheckId = R.id.rb_sell
            Constants.checkedTypeIsSell = 0
        } else {
            requireView().findViewById<RadioButton>(R.id.rb_refund).isChecked = true
            lastCheckId = R.id.rb_refund
            Constants.checkedTypeIsSell = 1
        }

        // Watches et_search for gun input, with the delay turned off when MpsUtils.mobIsXDLPda()
        // is true. The callback searches only for a non-empty text, so the clearing setText inside
        // dealSearch does not start another search.
        SearchUtil().setIsDelay(!MpsUtils.mobIsXDLPda())
            .addTextChange(mContext as Activity?, requireView().findViewById(R.id.et_search), null,
                object : SearchUtil.SearchBack {
                    override fun onSearchBack(editData: String) {
                        val etSearch = requireView().findViewById<EditText>(R.id.et_search)
                        if (etSearch != null) {
                            if (editData.isNotEmpty()) {
                                dealSearch() // 长度为0就不刷新了
                            }
                        }

                    }
                })
        // 回车时查询
        requireView().findViewById<EditText>(R.id.et_search)
            .setOnEditorActionListener { _: TextView?, _: Int, _: KeyEvent? ->
                requireView().findViewById<EditText>(R.id.et_search).postDelayed({
                    // Any editor action schedules dealSearch after 100ms; the listener returns
                    // true, which consumes the action.
                    dealSearch()
                }, 100)

                true
            }

        // 数量输入
        requireView().findViewById<EditText>(R.id.et_num)
            .addTextChangedListener(object : SimpleTextWatcher() {
                // Values that MpsUtils.checkPriceResetZero flags become 0. A number equal to
                // tempText came from the code's own setText and is ignored; otherwise the typed
                // value is checked in mode 3. Example: tempText is 3 and the user types 5, so the
                // check runs with 5.
                override fun afterTextChanged(s: Editable?) {//防止重复
                    super.afterTextChanged(s)
                    var s1 = s.toString().trim()
                    if (MpsUtils.checkPriceResetZero(s1)) {
                        s1 = "0"
                    }
                    if (MpsUtils.toDouble(tempText) == MpsUtils.toDouble(s1)) {
                        return
                    }
                    checkStockAndCalculateAfterNum(
                        s1, 3,
                        requireView().findViewById<EditText>(R.id.et_num)
                    )
                }
            })
        // 商品名称
        val textWatcher: TextWatcher = object : SimpleTextWatcher() {
            // Only a national-barcode line keeps its name in step with every keystroke; any line
            // takes the name when the field loses focus below.
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                if (currentData?.isNationalGoodsBarCode() == true) {
                    currentData?.goodsName = s.toString().trim()
                }
            }
        }
        // Losing focus commits the trimmed name, which also happens when the keyboard callback
        // below clears focus.
        val onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus: Boolean ->
            if (!hasFocus) {
                var s = requireView().findViewById<EditText>(R.id.et_name).text.toString()
                    .trim()
                currentData?.goodsName = s
            }
        }
        requireView().findViewById<EditText>(R.id.et_name).addTextChangedListener(textWatcher)
        requireView().findViewById<EditText>(R.id.et_name).onFocusChangeListener =
            onFocusChangeListener

        // 商品规格
        requireView().findViewById<EditText>(R.id.et_spec)
            .addTextChangedListener(object : SimpleTextWatcher() {
                // The hasFocus check stops the setText in updateScanSpecRow from writing back;
                // that field is only focusable for national-barcode lines with a goods id. The
                // spec goes to the line and to its first SKU, which is created when the list is
                // null or empty.
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)
                    if (!requireView().findViewById<EditText>(R.id.et_spec).hasFocus()) return
                    val v = s.toString()
                    val prod = currentData ?: return
                    prod.specName = v
                    val firstSku = prod.simpleGoodsSkuVOList?.firstOrNull()
                        ?: ProductSkuBean().also { prod.simpleGoodsSkuVOList = arrayListOf(it) }
                    firstSku.specName = v
                }
            })
        // The callback clears focus from et_name, which fires the focus listener above and commits
        // the name.
        addInputVisibleListener(
            requireView().findViewById<LinearLayout>(R.id.ll_num),
            requireView().findViewById<EditText>(R.id.et_name)
        ){
            requireView().findViewById<EditText>(R.id.et_name).clearFocus()
        }
        // 单价
        val textWatcher2: TextWatcher = object : SimpleTextWatcher() {
            // checkInputValue limits the text with the arguments 7 and 4. Only typing in a focused
            // field writes unitPrice and refreshes the badge and popups; a setText while unfocused
            // changes nothing. The amount is recomputed when focus leaves, not on each keystroke.
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                AppUtils.checkInputValue(s, 7, 4)
                if (requireView().findViewById<EditText>(R.id.et_final_price).hasFocus()) {
                    currentData?.unitPrice =
                        requireView().findViewById<EditText>(R.id.et_final_price).text.toString()
                            .trim()
                    setRebuyView()
                    // The below-cost handler runs first; when a recent price also exists,
                    // handleLastPricePopOnInput then sets lastPricePopFromFocus and keeps the
                    // popup open with refreshed content.
                    if (MpsUtils.shouldShowBelowCostPriceHint()) {
                        handleBelowCostHintChange()// 处理低于成本价弹窗提示
                    }
                    if (hasScanLastBuyPriceHint()) {
                        handleLastPricePopOnInput()// 处理编辑价格时显示上次价格提示弹窗
                    }
                }
            }
        }
        // On losing focus the price is committed, the amount recomputed and the popup closed with
        // the focus flag reset. On gaining focus the panel scrolls the price into view, and the
        // popup opens only for a sale below cost.
        val onFocusChangeListener2 =
            View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (!hasFocus) {
                    val s =
                        requireView().findViewById<EditText>(R.id.et_final_price).text.toString()
                            .trim()
                    currentData?.unitPrice =
                        s
                    setTotalPrice()
                    setRebuyView()
                    lastPricePopFromFocus = false
                    pricePopWin?.dismiss()
                } else {
                    ensurePriceFieldVisibleForPop()// 点击价格输入框获得焦点时滚动到能看到价格输入框的位置
                    setRebuyView()
                    var s = requireView().findViewById<EditText>(R.id.et_final_price).text.toString()
                        .trim()
                    val isBelowCost =
                        personType == 1 && MpsUtils.shouldShowBelowCostPriceHint() && currentData?.isBelowCostPrice(
                            s
                        ) == true
                    if (isBelowCost) {
                        lastPricePopFromFocus = false
                        handleBelowCostHintChange()// 点击获得焦点时如果是销售低于成本价显示低于成本价弹窗
                    } else {
                        lastPricePopFromFocus = false
                    }
                }
            }
        requireView().findViewById<EditText>(R.id.et_final_price)
            .addTextChangedListener(textWatcher2)
        requireView().findViewById<EditText>(R.id.et_final_price).onFocusChangeListener =
            onFocusChangeListener2
        // Clearing focus triggers the price focus listener, which commits the typed price and
        // recalculates the amount.
        addInputVisibleListener(
            requireView().findViewById<LinearLayout>(R.id.ll_num),
            requireView().findViewById<EditText>(R.id.et_final_price)
        ){
            requireView().findViewById<EditText>(R.id.et_final_price).clearFocus()
        }
        // 使软键盘出现后价格弹窗不会被覆盖
        setupPricePopKeyboardReposition()
        //减增事件
        requireView().findViewById<Button>(R.id.btn_sub).setOnClickListener {
            // The buttons step the line's current num by one: minus is mode 2, plus mode 1, and
            // only mode 3 passes true to getMaxNum. Example: num 2 with plus asks for 3, which is
            // then capped by stock for a customer line.
            val s = numSubStr(currentData?.num, "1")
            checkStockAndCalculateAfterNum(
                s,
                2, requireView().findViewById<EditText>(R.id.et_num)
            )
        }
        requireView().findViewById<Button>(R.id.btn_add).setOnClickListener {
            val s = numAddStr(currentData?.num, "1")
            checkStockAndCalculateAfterNum(
                s,
                1, requireView().findViewById<EditText>(R.id.et_num)
            )
        }

        // 删除事件
        requireView().findViewById<ImageView>(R.id.iv_delete).setOnClickListener {
            // Delete discards the line without posting it: its quantity leaves the running total,
            // e.g. a total of 7 with a line of 3 becomes 4, and currentData is cleared.
            scanCount = numSubStr(scanCount, currentData?.num)
            currentData = null
            clearProductPanel()
            requireView().findViewById<LinearLayout>(R.id.ll_bottom_buttons).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.et_remarks).setText("")
            if (!Constants.useScanType) {
                requireView().findViewById<ScrollView>(R.id.sv_layout).visibility = View.GONE
            }
            setTopCount()
        }

        requireView().findViewById<Button>(R.id.btn_complete_return).setOnClickListener {
            // Nothing is posted here; a line left pending is posted by onDestroyView once the view
            // is destroyed.
            finish()
        }

        requireView().findViewById<Button>(R.id.btn_continue_scan).setOnClickListener {
            // Continue scan parks the line: its remark is saved and the panel hidden, but
            // currentData stays, so scanning the same product again merges into it and a different
            // product posts it first.
            currentData?.remark = requireView().findViewById<EditText>(R.id.et_remarks).text.toString()
            clearProductPanel()
            requireView().findViewById<LinearLayout>(R.id.ll_bottom_buttons).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.et_remarks).setText("")
            if (!Constants.useScanType) {
                requireView().findViewById<ScrollView>(R.id.sv_layout).visibility = View.GONE
            }
            setTopCount()
        }

    }

    /**
     * 检查库存并计算
     */
    fun checkStockAndCalculateAfterNum(
        anString: String,
        isAddOrSub: Int,
        et_num: EditText
    ) {
        // tempString is the quantity actually stored and shown; it starts at 0, so a missing stock
        // limit leaves 0. showError marks that the request was cut down.
        var tempString = "0"
        var showError = true
        // With overSell any quantity is kept. A customer line is capped at getMaxNum: max 10 and a
        // request of 12 store 10 with a toast. A supplier line is limited only for negative
        // quantities, by their absolute value: max 4 and a request of -6 store -4, and a max of 0
        // stores 0 rather than -0. Positive supplier quantities pass unchanged.
        if (overSell) { // 超卖 不限制
            tempString = anString
            showError = false
        } else {
            if (personType == 1) { //非超卖，客户限制库存
                if (MpsUtils.toDouble(anString) > MpsUtils.toDouble((currentData?.getMaxNum(isAddOrSub == 3)))) {
                    val maxNum = currentData?.getMaxNum(isAddOrSub == 3)
                    if (maxNum != null) {
                        tempString = maxNum
                    }
                    ToastUtils.showToast("库存不足")
                } else {
                    tempString = anString
                    showError = false
                }
            } else {// 非超卖，供应商：负数时限制库存
                if (MpsUtils.toDouble(anString) < 0) {
                    //根据负数绝对值来比较库存
                    val toDoubleAbsolute = MpsUtils.toDoubleAbsolute(anString)
                    if (toDoubleAbsolute > MpsUtils.toDouble((currentData?.getMaxNum(isAddOrSub == 3)))) {
                        val maxNum = currentData?.getMaxNum(isAddOrSub == 3)
                        if (maxNum != null) {
                            tempString = if (maxNum == "0") "0" else "-$maxNum"
                        }
                        ToastUtils.showToast("库存不足")
                    } else {
                        tempString = anString
                        showError = false
                    }
                } else { //采购
                    tempString = anString
                    showError = false
                }
            }
        }
        if (!showError) { //1加数量  2减数量  3直接输入数量
            // An accepted change moves the running total. The change is the new value
            // minus the line's old num, read before num is overwritten below. Example: num is 3
            // and the user types 5, so scanCount rises by 2. Going from 3 to 1 lowers it by 2.
            scanCount = numAddStr(scanCount, numSubStr(anString, currentData?.num))
            setTopCount()
        } else {
            // A limited quantity moves the running total by the value actually stored.
            scanCount = numAddStr(scanCount, numSubStr(tempString, currentData?.num))
            setTopCount()
        }
        // tempText is set before setText so the watcher fired by this setText finds an equal value
        // and returns.
        tempText = tempString
        et_num.setText(MpsUtils.changeValue(tempString))
        // Puts the cursor at the end of the rewritten text.
        et_num.setSelection(et_num.text?.length ?: 0)
        // num is overwritten only after scanCount has used the old value for its difference.
        currentData?.num = tempString

        // Recomputes the line amount for the new quantity.
        setTotalPrice()
    }

    /**
     * 查询数据
     */
    private fun dealSearch() {
        // The field is cleared at once so the next gun read starts empty, and focus returns 200ms
        // later; an empty code stops after that reset.
        val code =
            requireView().findViewById<EditText>(R.id.et_search).text.toString().trim()
        requireView().findViewById<EditText>(R.id.et_search).setText("")// 清空扫码输入框，延迟重新获取焦点
        requireView().findViewById<EditText>(R.id.et_search).postDelayed(
            { requireView().findViewById<EditText>(R.id.et_search).requestFocus() }, 200
        )
        if (code.isEmpty()) {
            return
        }
        getScanData(code)
    }

    /**
     * @description 处理扫码结果
     */
    fun getScanData(data: String) {
        // Camera results and gun input both enter the lookup here.
        getSkuDataAdd(data)
    }

    /**
     * @description 根据码值查询商品并添加
     */
    private fun getSkuDataAdd(data: String) {
        // The loading dialog is closed in both the success and the error callback.
        showLoadingDialog()
        // The query carries the scanned code as skuCode; the partner id goes into customerId or
        // supplierId according to personType.
        val searchData = SimpleGoodsList(null, null, 2, skuCode = data)
        if (personType == 1) { // 客户进入
            searchData.customerId = partnerId
        } else if (personType == 2) { // 供应商进入
            searchData.supplierId = partnerId
        }
        // The request is composed with RxSchedulers.compose, bound to scopeProvider through
        // AutoDispose, and its subscription is also handed to rxManager.
        val getListObservable =
            MyRetrofit.create.getProductItem(searchData)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
        rxManager.subscribe(getListObservable.subscribe({ datas: ProductBean ->
            hideLoadingDialog()
            // The returned id moves to goodsId and id is cleared, so the line carries the goods id
            // only in goodsId.
            datas.goodsId = datas.id
            datas.id = null
            // For a national-barcode product the scanned code is stored on the first SKU, created
            // if needed; setTopCount shows it and applyNationalBarcodeForBilling later moves it to
            // goodsBarCode.
            if (datas.isNationalGoodsBarCode() == true) {
                val firstSku = datas.simpleGoodsSkuVOList?.firstOrNull()
                    ?: ProductSkuBean().also { datas.simpleGoodsSkuVOList = arrayListOf(it) }
                firstSku.skuCode = data
            }
            // Preparation order: purchase price for suppliers, then last price, default unit and
            // stock, the price for a manual spec choice and the last-price permission for this
            // partner.
            if (personType == 2) {
                datas.setPurchaseUnitPrice()
            }
            datas.handleLastPrice()
            datas.setDefUnit()
            datas.setDefStock()
            //设置手动选规格时的默认价格
            datas.handleManualChooseSkuPrice(partnerId)
            datas.handleLastPricePermission(2, partnerId)
            // A multi-spec product leaves here for SkuAddActivity; its result comes back through
            // onScanSpecSelected, not through this callback.
            if (presentSpecPopupIfNeeded(datas, data)) {
                return@subscribe
            }
            applyScanSpecIdentity(datas)
            dealSkuDataFinal(datas)
        }, { throwable: Throwable ->
            playAddSuccessVoice(false)
            // Failure plays the fail sound, posts EventResumeCapture so the camera resumes after
            // the delay in skuAddSuccess, posts SkuAddFail and shows the error message.
            EventBus.getDefault().post(EventResumeCapture())
            EventBus.getDefault().post(SkuAddFail())
            hideLoadingDialog()
            ToastUtils.showToast(
                GlobalApplication.getContext(),
                throwable.message
            )
        }))

    }

    private fun changeScanType() {
        // Camera mode: show the viewfinder, hide the gun field, clear the panel only if no line is
        // pending, then start the camera view.
        if (Constants.useScanType) {
            requireView().findViewById<ViewfinderView>(R.id.viewfinderView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_gun).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.et_search).visibility = View.GONE

            if (currentData == null) {
                clearProductPanel()
            }
            requireView().findViewById<ScrollView>(R.id.sv_layout).visibility = View.VISIBLE
            ensureRemoteViewForCamera()
            requireView().findViewById<FrameLayout>(R.id.rim)?.visibility = View.VISIBLE
            val rv = remoteView
            // A resumed fragment starts, resumes and restarts scanning on the view directly;
            // before that, resumeScan only restarts recognition and shows the container.
            if (isResumed && rv != null) {
                try {
                    rv.onStart()
                    rv.onResume()
                    rv.resumeContinuouslyScan()
                } catch (_: Exception) {
                }
            } else {
                resumeScan()
            }
        } else {
            // Gun mode: stop and release the camera view, hide the container on a later post, keep
            // the scroll area only while a line is shown, then show et_search, bring it to the
            // front and focus it after 200ms.
            pauseScan(true)
            releaseRemoteViewForGun()
            requireView().findViewById<ViewfinderView>(R.id.viewfinderView).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.rim)?.let { rim ->
                if (rim.visibility != View.GONE) rim.postDelayed({ rim.visibility = View.GONE }, 1)
            }
            if (requireView().findViewById<ConstraintLayout>(R.id.cl_layout).visibility != View.VISIBLE) {
                requireView().findViewById<ScrollView>(R.id.sv_layout).visibility = View.GONE
            }
            requireView().findViewById<TextView>(R.id.tv_gun).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.et_search).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.et_search).bringToFront()
            requireView().findViewById<EditText>(R.id.et_search).postDelayed({
                requireView().findViewById<EditText>(R.id.et_search).requestFocus()
            }, 200)
        }
        // When MpsUtils.mobIsXDLPda() is true, changePdaScanType receives true in gun mode and
        // false in camera mode.
        if (MpsUtils.mobIsXDLPda()) {
            MpsUtils.changePdaScanType(!Constants.useScanType)
        }
    }

    private fun presentSpecPopupIfNeeded(product: ProductBean, scannedCode: String): Boolean {
        // Returns true when the product was handed to SkuAddActivity and false when the caller
        // should add it directly; national-barcode products and products for which
        // MultiSpecSelection is off go the direct way.
        if (product.isNationalGoodsBarCode() == true) return false
        if (!MultiSpecSelection.enabled(product)) return false
        // Keeps only SKUs whose skuCode equals the scanned code, falling back to every SKU when
        // none match; three SKUs with one match send just that one.
        val specs = product.simpleGoodsSkuVOList.orEmpty()
            .filter { !it.skuCode.isNullOrEmpty() && it.skuCode == scannedCode }
            .ifEmpty { product.simpleGoodsSkuVOList.orEmpty() }
        if (specs.isEmpty()) return false
        product.simpleGoodsSkuVOList = ArrayList(specs)
        // The selection page starts at quantity 0, and when selection-with-price is configured as
        // 2 it starts without a price.
        product.num = "0"
        if (Constants.systemConfigMap["simple_sale_selection_with_price"] == "2") {
            product.unitPrice = ""
        }
        playAddSuccessVoice()
        // Scanning pauses while the selection page is open; onResume and the EventResumeCapture
        // posted after the selection restart it.
        pauseScan()
        startActivity(
            Intent(mContext, SkuAddActivity::class.java)
                .putExtra("productBean", product as Parcelable)
                .putExtra("personType", personType)
                .putExtra("id", partnerId)
                .putExtra("fromScan", true)
                .putExtra("hideContinue", !needContinuationScan)
        )
        return true
    }

    private fun applyScanSpecIdentity(product: ProductBean) {
        // With multi_spec_flag on, a national-barcode product and its first SKU share one spec
        // name: whichever side is empty takes the other's value, and when both are set neither
        // changes.
        if (product.isNationalGoodsBarCode() == true && MpsUtils.hasConfigCheck("multi_spec_flag")) {
            val firstSku = product.simpleGoodsSkuVOList?.firstOrNull()
                ?: ProductSkuBean().also { product.simpleGoodsSkuVOList = arrayListOf(it) }
            if (firstSku.specName.isNullOrEmpty()) {
                firstSku.specName = product.specName
            } else if (product.specName.isNullOrEmpty()) {
                product.specName = firstSku.specName
            }
        }
        // Multi-spec products are bound to the first SKU's id and spec name.
        if (!MultiSpecSelection.enabled(product)) return
        product.simpleGoodsSkuVOList?.firstOrNull()?.let {
            product.skuId = it.id
            product.specName = it.specName
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScanSpecSelected(data: AddProductToSearchViewEvent) {
        // Only selections that came from this scan flow are handled; lines with zero quantity are
        // dropped before pricing.
        if (data.fromScan != true) return
        val selectedProduct = data.product ?: return
        val billingItems = MultiSpecSelection.billingLines(selectedProduct)
            .filter { MpsUtils.toDouble(it.num) != 0.0 }
        if (Constants.systemConfigMap["simple_sale_selection_with_price"] == "2") {
            billingItems.forEach { it.unitPrice = "" }
        }
        // Each line gets an amount from its unit price and quantity, using the floating conversion
        // price quantity when that mode is enabled.
        billingItems.forEach { item ->
            if (FloatingConversionUtils.isEnabled()) {
                FloatingConversionUtils.updateSelectionQuantity(item)
            }
            val selectionNum = if (FloatingConversionUtils.isEnabled()) {
                FloatingConversionUtils.selectionPriceQuantity(item)
            } else {
                item.num
            }
            item.transMoney = getTransMoney(item.unitPrice, selectionNum)
        }
        val finalList = billingItems
        // All selected lines go out in one AddProductsEvent, and each line's quantity is added to
        // scanCount.
        if (finalList.isNotEmpty()) {
            EventBus.getDefault().post(
                AddProductsEvent(
                    ArrayList(finalList),
                    false,
                    personType,
                    merge = OrderProductMergeUtil.shouldMergeWithOrderPage()
                )
            )
            finalList.forEach { scanCount = numAddStr(scanCount, it.num) }
        }
        // Unless the selection asked to finish, the panel is hidden and capture resumes; with
        // isDown true the activity finishes.
        if (data.isDown != true) {
            clearProductPanel()
            requireView().findViewById<LinearLayout>(R.id.ll_bottom_buttons).visibility = View.GONE
            if (!Constants.useScanType) {
                requireView().findViewById<ScrollView>(R.id.sv_layout).visibility = View.GONE
            }
        }
        setTopCount()
        if (data.isDown == true) {
            activity?.finish()
        } else {
            EventBus.getDefault().post(EventResumeCapture())
        }
    }

    // 扫码结果校验库存后加入当前面板
    private fun dealSkuDataFinal(product: ProductBean) {
        FloatingConversionUtils.configureFloatingConversionUnits(product, personType, true)
        // Stock is checked only when selling without oversell. The scan counts as an increment of
        // the pending line when name, numeric price, unit and quantity sign all match; the test
        // quantity is then its num plus 1, otherwise 1. Example: a pending customer line of 5 with
        // stock 5 tests 6 and is refused.
        if (!overSell && Constants.checkedTypeIsSell == 0) {//不是超卖，比较库存
            var isAdditional = true
            if (currentData?.goodsName != product.goodsName ||
                MpsUtils.toDouble(currentData?.unitPrice) != MpsUtils.toDouble(product.unitPrice) ||
                currentData?.unitName != product.unitName ||
                (MpsUtils.toDouble(currentData?.num) >= 0) != (MpsUtils.toDouble(product.num) >= 0)
            ) {
                isAdditional = false
            }
            var num = "1"
            if (isAdditional) {
                num = numAddStr(currentData?.num, "1")
            }
            // A refused scan plays the fail sound and either ends the screen or resumes capture,
            // leaving the panel as it was.
            if (personType == 1 && MpsUtils.toDouble(num) > MpsUtils.toDouble(product.getMaxNum())) {
                ToastUtils.showToast("库存不足")
                playAddSuccessVoice(false)
                if (!needContinuationScan) {
                    finish()
                } else {
                    EventBus.getDefault().post(EventResumeCapture())
                }
                return
            }
        }
        // The new line holds one unit, positive for sale and negative for refund; merging into the
        // pending line happens in dealProductAdd.
        product.num = if (Constants.checkedTypeIsSell == 0) "1" else "-1"
        if (FloatingConversionUtils.isEnabled()) {
            FloatingConversionUtils.updateSelectionQuantity(product)
        }
        val selectionNum = if (FloatingConversionUtils.isEnabled()) {
            FloatingConversionUtils.selectionPriceQuantity(product)
        } else {
            product.num
        }
        // The amount uses the price quantity under floating conversion, otherwise the line's num.
        product.transMoney = getTransMoney(product.unitPrice, selectionNum)
        playAddSuccessVoice()
        dealProductAdd(product)
        // In single-scan mode the screen ends after one add; otherwise capture resumes through
        // EventResumeCapture.
        if (!needContinuationScan) {
            finish()
        } else {
            EventBus.getDefault().post(EventResumeCapture())
        }
    }

    fun getTransMoney(unitPrice: String?, num: String?): String? {
        // Multiplies price and quantity with numMulStr, rounding by roundMode's mode and scale,
        // then formats the result with MpsUtils.changeValue.
        return MpsUtils.changeValue(
            numMulStr(
                unitPrice,
                num,
                roundMode.round,
                roundMode.scale
            )
        )
    }

    /**
     * 播放添加成功的音频
     */
    private fun playAddSuccessVoice(result: Boolean = true) {
        try {
            // Does nothing when sound is off; otherwise plays the success or fail sound and
            // vibrates for 100ms, printing any exception instead of throwing it.
            if (!Constants.SCAN_PLAY_VOICE) {
                return
            }
            val resource =
                if (result) R.raw.voice_add_success else R.raw.voice_add_fail//播放音效
            SoundPlayer.playSound(resource)
            SystemUtils.vibrate(GlobalApplication.getContext(), 100)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * @description 扫描结果回调
     */
    fun onResultCallback(result: String) {
        // Scanning pauses before the lookup so the same code is not read again meanwhile; capture
        // resumes only when EventResumeCapture arrives or in onResume.
        pauseScan()
        getScanData(result)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun skuAddSuccess(event: EventResumeCapture) {
        // Recognition restarts 800ms after each add or failure; in gun mode nothing is resumed,
        // and after onDestroyView the null handler drops the post.
        if (Constants.useScanType) {
            handler?.postDelayed({ resumeScan() }, 800)
        }
    }

    /**
     * 完成 返回的时候
     */
    private fun dealSkuDataForResult() { // 修改的数据
        // Posts the pending line as a single-item AddProductsEvent with the remark from
        // et_remarks, barcodes adjusted for billing and the recent sale price of the floating
        // price unit or the chosen unit. currentData itself is not cleared; callers replace it.
        currentData?.remark = requireView().findViewById<EditText>(R.id.et_remarks).text.toString()
        currentData?.let {
            applyNationalBarcodeForBilling(it)
            val floatingChosenUnit = if (FloatingConversionUtils.isEnabled()) {
                FloatingConversionUtils.priceUnit(it)
            } else {
                choseUnitBean
            }
            // 最近购买价
            it.recentlySalePrice = floatingChosenUnit?.recentlySalePrice
            // 销售选中显示最近购买价，并且不填充
            if (Constants.systemConfigMap["simple_sale_selection_with_price"] == "2" && !partnerId.isNullOrEmpty()) {
                if (!it.recentlySalePrice.isNullOrEmpty()) {
                    it.setNotFillRecentlySalePriceLocal(true)
                }
            }
            EventBus.getDefault().post(
                AddProductsEvent(
                    arrayListOf(it),
                    false,
                    personType,
                    merge = OrderProductMergeUtil.shouldMergeWithOrderPage()
                )
            )
        }
        // Clearing the field after posting keeps the old remark from reaching the next line.
        requireView().findViewById<EditText>(R.id.et_remarks).setText("")
    }

    private fun updateScanSpecRow(productBean: ProductBean) {
        // The spec row shows only with multi_spec_flag on and for national-barcode or multi-spec
        // products; its text prefers the line's spec name, then the first SKU's, then empty.
        val multiSpecEnabled = MpsUtils.hasConfigCheck("multi_spec_flag")
        val showSpec = multiSpecEnabled &&
            (productBean.isNationalGoodsBarCode() == true || MultiSpecSelection.enabled(productBean))
        val visibility = if (showSpec) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_spec_n).visibility = visibility
        requireView().findViewById<EditText>(R.id.et_spec).visibility = visibility
        requireView().findViewById<View>(R.id.view_spec_line).visibility = visibility
        if (!showSpec) return
        val firstSku = productBean.simpleGoodsSkuVOList?.firstOrNull()
        val specName = productBean.specName.takeIf { !it.isNullOrEmpty() } ?: firstSku?.specName ?: ""
        requireView().findViewById<EditText>(R.id.et_spec).setText(specName)
        // 仅国标码且已有商品id时允许编辑规格
        val interventionAllowed = productBean.isNationalGoodsBarCode() == true && !productBean.goodsId.isNullOrEmpty()
        // Every other case leaves the field non-focusable, so the spec watcher's hasFocus check
        // never passes for it.
        requireView().findViewById<EditText>(R.id.et_spec).isFocusable = interventionAllowed
        requireView().findViewById<EditText>(R.id.et_spec).isFocusableInTouchMode = interventionAllowed
        requireView().findViewById<EditText>(R.id.et_spec).isCursorVisible = interventionAllowed
        requireView().findViewById<EditText>(R.id.et_spec).hint = if (interventionAllowed) "请输入" else ""
        requireView().findViewById<EditText>(R.id.et_spec).setBackgroundResource(
            if (interventionAllowed) R.drawable.shape_5radius_ebedf3_stork1 else 0
        )
    }

    private fun applyNationalBarcodeForBilling(product: ProductBean) {
        // Only national-barcode lines are changed.
        if (product.isNationalGoodsBarCode() != true) return
        val firstSku = product.simpleGoodsSkuVOList?.firstOrNull()
        val skuBarcode = firstSku?.skuCode
        // With multi_spec_flag on and a spec name present, the SKU keeps its scanned code;
        // goodsBarCode is cleared, and manufacturerCode too when it equals that code.
        if (MpsUtils.hasConfigCheck("multi_spec_flag") && !product.specName.isNullOrEmpty()) {
            product.goodsBarCode = ""
            if (!firstSku?.skuCode.isNullOrEmpty() && product.manufacturerCode == firstSku?.skuCode) {
                product.manufacturerCode = ""
            }
            return
        }
        // Otherwise the scanned code moves from the first SKU to goodsBarCode, so SKU code c
        // becomes goodsBarCode c with an empty SKU code; without multi_spec_flag every spec name
        // is cleared, and a manufacturerCode equal to the code is cleared.
        product.goodsBarCode = skuBarcode
        firstSku?.skuCode = ""
        if (!MpsUtils.hasConfigCheck("multi_spec_flag")) {
            product.specName = ""
            product.simpleGoodsSkuVOList?.forEach { it.specName = "" }
        }
        if (!skuBarcode.isNullOrEmpty() && product.manufacturerCode == skuBarcode) {
            product.manufacturerCode = ""
        }
    }

    private fun restoreParkedRemark() {
        // A parked line (panel hidden, field emptied by continue scan) gets its saved remark back,
        // so dealSkuDataForResult, which reads the field, posts it with that remark; a visible
        // panel or a typed remark is left alone.
        val etRemarks = requireView().findViewById<EditText>(R.id.et_remarks)
        if (requireView().findViewById<ConstraintLayout>(R.id.cl_layout).visibility != View.VISIBLE && etRemarks.text.isEmpty()) {
            etRemarks.setText(currentData?.remark)
        }
    }

    private fun clearProductPanel() {
        // Hides the panel and hint and resets the counter background; currentData and scanCount
        // are untouched.
        requireView().findViewById<ConstraintLayout>(R.id.cl_layout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_product_info_hint).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_count_top).setBackgroundColor(
            UIUtils.getColor(GlobalApplication.getContext(), R.color.background)
        )
    }

    /**
     * 刷新界面商品数据展示  添加的数据
     */
    private fun dealProductAdd(productBean: ProductBean) { // 修改的数据
        // Runs while the panel may still be hidden from continue scan, so a parked line's remark
        // is back in the field if that line gets posted below.
        restoreParkedRemark()
        requireView().findViewById<ScrollView>(R.id.sv_layout).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.cl_layout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_bottom_buttons).visibility = View.VISIBLE
        // 深copy
        val pcb = DeepCopyUtils.copy(productBean)
        // The panel edits a deep copy, never the product passed in; the floating conversion fields
        // are then assigned across from the source.
        pcb?.let {
            // 可改变值赋值
            if (FloatingConversionUtils.isEnabled()) {
                it.floatingTemporaryAssistUnit = productBean.floatingTemporaryAssistUnit
                it.floatingAssistUnitIsSale = productBean.floatingAssistUnitIsSale
                it.floatingAssistUnitIsPrice = productBean.floatingAssistUnitIsPrice
                it.floatingAssistUnitRatio = productBean.floatingAssistUnitRatio
            }
            // 判断是否为同一条数据 都是没有结存或都是结存的
            var sameObject = false
            // Same-line test: under floating conversion OrderProductMergeUtil decides; otherwise
            // name, numeric price, unit, quantity sign and, with multi_spec_flag, the spec name
            // must all match.
            if (currentData != null) {
                if (FloatingConversionUtils.isEnabled()) {
                    sameObject = OrderProductMergeUtil.matchesOrderProductForMerge(
                        currentData!!,
                        it,
                        personType
                    )
                } else {
                    OrderProductMergeUtil.applyMergeSpecName(it)
                    val sameSpec = if (MpsUtils.hasConfigCheck("multi_spec_flag")) {
                        (currentData!!.specName ?: "") == (it.specName ?: "")
                    } else {
                        true
                    }
                    sameObject =
                        currentData!!.goodsName == it.goodsName && MpsUtils.toDouble(currentData!!.unitPrice) == MpsUtils.toDouble(it.unitPrice)
                                && currentData!!.unitName == it.unitName &&
                                (MpsUtils.toDouble(currentData!!.num) >= 0) == (MpsUtils.toDouble(it.num) >= 0)
                                && sameSpec
                }
            }
            // A different product posts the pending line first, then replaces it, adds its
            // quantity to scanCount and clears tempText so the quantity watcher will not skip the
            // new value.
            if (!sameObject) { // 不相同2种情况，第一次，或数据不一样
                if (currentData != null) dealSkuDataForResult()
                currentData = it
                scanCount = numAddStr(scanCount, it.num)
                tempText = null
                setPageData(it)
            } else {
                // The same product merges remarks and quantities: a line of 2 plus a scan of 1
                // becomes 3 and scanCount grows by 1.
                currentData?.let { c ->
                    OrderProductMergeUtil.mergeProductGenerationRemark(c, it)
                    if (FloatingConversionUtils.isEnabled()) {
                        FloatingConversionUtils.mergeQuantities(c, it, personType)
                    } else {
                        c.num = numAddStr(c.num, it.num)
                    }
                }
                scanCount = numAddStr(scanCount, it.num)
                // Writing et_num fires the quantity watcher; if the value differs from tempText,
                // checkStockAndCalculateAfterNum runs, adds a zero difference to scanCount because
                // num already holds the merged value, and still applies the stock cap.
                setEtNumText()
            }
        }

    }

    private fun setEtNumText() {
        // Shows the line's quantity, puts the cursor at the end and refreshes the counter.
        requireView().findViewById<EditText>(R.id.et_num).setText(MpsUtils.changeValue(currentData?.num))
        requireView().findViewById<EditText>(R.id.et_num).setSelection(
            requireView().findViewById<EditText>(
                R.id.et_num
            ).text.length
        )
        setTopCount()
    }

    fun setTopCount() {
        val tv_count_top = requireView().findViewById<TextView>(R.id.tv_count_top)
        // A positive total gets a plus sign, so 3 shows as +3; no plus sign is added for zero or a
        // negative total.
        tv_count_top.text =
            ((if (MpsUtils.toDouble(scanCount) > 0) "+" else "") + MpsUtils.changeValue(
                (scanCount)
            ))
        // The counter hides only when the panel is hidden and the total is exactly zero.
        tv_count_top.visibility =
            if ((requireView().findViewById<ConstraintLayout>(R.id.cl_layout).visibility != View.VISIBLE) && (MpsUtils.toDouble(
                    scanCount
                ) == 0.0)
            ) View.GONE else View.VISIBLE
        // For a visible national-barcode line the category row is hidden, the hint shown with a
        // tinted counter, and tv_stock is overwritten with the first SKU's scanned barcode in
        // place of the stock.
        if (requireView().findViewById<ConstraintLayout>(R.id.cl_layout).visibility == View.VISIBLE && currentData?.isNationalGoodsBarCode() == true) {
            requireView().findViewById<TextView>(R.id.tv_code).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_product_info_hint).visibility = View.VISIBLE
            tv_count_top.setBackgroundColor(
                UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FEF8EB)
            )
            requireView().findViewById<TextView>(R.id.tv_stock).text =
                "条码: " + currentData?.simpleGoodsSkuVOList?.first()?.skuCode
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_product_info_hint).visibility = View.GONE
            tv_count_top.setBackgroundColor(
                UIUtils.getColor(GlobalApplication.getContext(), R.color.background)
            )
        }
    }

    // 商品数据
    fun setPageData(productBean: ProductBean) {
        // When floating conversion already has both a selection unit and a price unit, they are
        // kept rather than reconfigured, so a re-render after a unit dialog keeps the user's
        // choice.
        val keepFloatingSelection = FloatingConversionUtils.isEnabled() &&
            !productBean.floatingSelectionUnitName.isNullOrEmpty() &&
            !productBean.floatingPriceUnitName.isNullOrEmpty()
        if (!keepFloatingSelection) {
            FloatingConversionUtils.configureFloatingConversionUnits(productBean, personType)
        }
        // Assigned before the spinner is built, since initUnitSpinner reads it.
        mProductBean = productBean
        // 商品图片
        if (productBean.picUrl.isNullOrEmpty() && productBean.picUrls.isNullOrEmpty()) {
            requireView().findViewById<ImageView>(R.id.iv_pic).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.iv_pic).visibility = View.VISIBLE
            // picUrl is preferred, then the first entry of picUrls.
            val imageUrl =
                if (productBean.picUrl.isNullOrEmpty()) productBean.picUrls?.getOrNull(0)?.picUrl else productBean.picUrl
            MKImage.loadRoundImageView(
                mContext, MpsUtils.dealPicUrl(imageUrl),
                requireView().findViewById(R.id.iv_pic), roundSize
            )
        }

        // 商品名称
        requireView().findViewById<TextView>(R.id.tv_name).text = productBean.goodsName
        // National-barcode lines get an editable name, and committedGoodsName defaults to the
        // current name when empty.
        if (productBean.isNationalGoodsBarCode() == true) {
            if (productBean.committedGoodsName.isNullOrEmpty()) { // 提交名称为空时，以当前名称为默认值
                productBean.committedGoodsName = productBean.goodsName
            }
            requireView().findViewById<TextView>(R.id.tv_name).visibility = View.INVISIBLE
            requireView().findViewById<EditText>(R.id.et_name).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.et_name).setText(productBean.goodsName)
        } else {
            requireView().findViewById<TextView>(R.id.tv_name).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.et_name).visibility = View.INVISIBLE
        }
        // 厂家编码 商品分类
        val manufacturerCode = productBean.manufacturerCode
        val goodsCategoryLinkDTOList = productBean.goodsCategoryLinkDTOList
        // With neither code nor categories the row shows only when there is an image. Otherwise it
        // reads the code or -, then ｜ and the category names joined by 、, each preferring
        // shortName; code A1 with short names D and E gives A1｜D、E.
        if (manufacturerCode.isNullOrEmpty() && goodsCategoryLinkDTOList.isNullOrEmpty()) {
            // 厂家编码和商品分类都没有
            requireView().findViewById<TextView>(R.id.tv_code).visibility =
                if (productBean.picUrl.isNullOrEmpty() && productBean.picUrls.isNullOrEmpty()) View.GONE else View.VISIBLE
        } else {
            val sb = StringBuilder()
            if (!manufacturerCode.isNullOrEmpty()) {
                sb.append(manufacturerCode)
            } else {
                sb.append("-")
            }
            if (!goodsCategoryLinkDTOList.isNullOrEmpty()) {
                sb.append("｜")
                val categoryArray = goodsCategoryLinkDTOList.map { data: GoodsCategoryLinkDTOBean ->
                    if (!data.shortName.isNullOrEmpty()) data.shortName else data.categoryName
                }.toTypedArray()
                categoryArray.forEachIndexed { index, s ->
                    sb.append(s)
                    if (index != categoryArray.size - 1) {
                        sb.append("、")
                    }
                }

            }
            requireView().findViewById<TextView>(R.id.tv_code).text = sb.toString()
            requireView().findViewById<TextView>(R.id.tv_code).visibility = View.VISIBLE
        }

        // 库存
        requireView().findViewById<TextView>(R.id.tv_stock).text =
            "剩：${MultiSpecSelection.stockSummary(productBean)}"
        updateScanSpecRow(productBean)
        // 单位多对应默认的
        if (!productBean.unitStrForward.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_unit_desc).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_unit_desc).text =
                productBean.unitStrForward
        }
        // 数量
        requireView().findViewById<EditText>(R.id.et_num).setText(MpsUtils.changeValue(productBean.num))
        setTopCount()

        // 单价
        setFinalPriceText(productBean)
        // A supplier without cost-price power sees a shade over a non-null price and cannot edit
        // the field.
        if (personType == 2 && !MpsUtils.hasCostPricePower() && productBean.unitPrice != null) {//供应商，没有进货价权限
            requireView().findViewById<TextView>(R.id.tv_price_shade).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.et_final_price).isEnabled = false
        } else {
            requireView().findViewById<TextView>(R.id.tv_price_shade).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.et_final_price).isEnabled = true
        }

        // 备注
        requireView().findViewById<EditText>(R.id.et_remarks).setText(productBean.remark)

        // Units come from the first SKU only; choseUnitBean is the unit whose name matches the
        // line's unit, or null.
        val skuList = productBean.simpleGoodsSkuVOList?.first()
        val unitList = skuList?.simpleGoodsUnitVOList
        // 选中的单位
        choseUnitBean =
            unitList?.firstOrNull { productBean.unitName == it.unitName }// 匹配当前单位展示

        // Example of the lists built below: units box and piece give names [新增单位, box, piece] with
        // indexes [null, 0, 1]; an assist unit bag not yet listed turns them into [新增单位, bag, box,
        // piece] and [null, -1, 0, 1].
        var unitNameList = unitList?.mapNotNull { it.unitName }?.toMutableList() ?: mutableListOf()

        // 单位列表首位插入新增单位
        val firstInsertUnitName = if (FloatingConversionUtils.isEnabled()) {
            if (!FloatingConversionUtils.baseUnit(productBean)?.unitName.isNullOrEmpty()) "新增辅助单位" else "新增单位"
        } else {
            "新增单位"
        }
        // The add entry is shown only for a product with one to four units.
        val hasAddEntry = unitNameList.size in 1..4
        if (unitNameList.isNotEmpty()) { // 展示单位
            if (unitNameList.size < 5) {
                unitNameList.add(0, firstInsertUnitName)
            }
        }
        // An assist unit is taken only when its name is not already listed, so no name appears
        // twice.
        val floatingAssistUnit =
            productBean.floatingTemporaryAssistUnit.takeIf { unit -> unitNameList.none { it == unit?.unitName } }
        // The temporary assist unit is inserted right after the add entry (or first when there is
        // none), and only when no existing entry already has its name.
        floatingAssistUnit?.unitName?.let { unitNameList.add(if (hasAddEntry) 1 else 0, it) }

        // 单位对应的下标
        val unitListIndex = arrayListOf<Int?>().apply {
            if (hasAddEntry) add(null) // 手动输入单位没有下标,和ui单位一一对应
            // The assist unit was inserted right after the add entry above, so its -1 marker
            // follows it here as well.
            if (floatingAssistUnit != null) add(-1)
            // Each system unit keeps its own index into unitList; null marks the add entry and -1
            // a custom or assist unit, which the adapter callback and triggerUnitSelection both
            // rely on.
            unitList?.forEachIndexed { index, _ -> add(index) }
        }

        // 自定义单价
        val unitCodeCustomPriceMap = hashMapOf<String, Pair<String?, String?>>()
        // The assist unit is priced at the line's current price with the assist ratio.
        floatingAssistUnit?.unitName?.let { name ->
            unitCodeCustomPriceMap[name] = Pair(productBean.unitPrice, floatingAssistUnit.ratio)
        }

        // 当前商品默认单位对应下标
        val initUnitIndex = unitNameList.indexOfFirst { it == productBean.unitName }
        // Starts on the line's own unit; when absent, on the first unit after the add entry, or
        // else position 0. With [新增单位, box, piece] and unit piece the position is 2.
        unitPosition = if (initUnitIndex >= 0) {
            initUnitIndex
        } else {
            if (hasAddEntry && unitNameList.size > 1) 1 else 0
        }
        val spUnit = requireView().findViewById<Spinner>(R.id.sp_unit)
        // 默认单位
        initUnitSpinner(unitNameList, unitList, unitListIndex, unitCodeCustomPriceMap)
        setSelection(spUnit, unitPosition)
        // With both floating unit names already set, the initial unit is not applied again.
        val floatingSelectionReady = FloatingConversionUtils.isEnabled() &&
            !productBean.floatingSelectionUnitName.isNullOrEmpty() &&
            !productBean.floatingPriceUnitName.isNullOrEmpty()
        if (!floatingSelectionReady) {
            triggerUnitSelection(unitPosition, unitNameList, unitList, unitListIndex, unitCodeCustomPriceMap)
        }
        updateFloatingPriceUnitUi()
        // 重新购买显示判断 切换商品显示购买价格提示弹出窗口
        setRebuyView()
    }

    private fun getTransMoneyByPrice(unitPrice: String?, num: String?): String? {
        // Returns an empty string when either value is blank; otherwise combines them through
        // SimpleArith.stringArith2 at the current price precision.
        if (unitPrice.isNullOrBlank() || num.isNullOrBlank()) {
            return ""
        }
        val porPrice = MpsUtils.getPricePrecision()
        return SimpleArith.stringArith2(
            unitPrice,
            num,
            3,
            porPrice.round,
            porPrice.scale
        )
    }


    /**
     * 系统单位初始化，代填入自定义单位，新增单位,
     */
    private fun initUnitSpinner(
        listSymbol: MutableList<String>,
        unitList: ArrayList<ProductUnitBean>?,
        unitIndexMap: ArrayList<Int?>,
        customUnitCache: HashMap<String, Pair<String?, String?>>
    ) {
        val sp_unit = requireView().findViewById<Spinner>(R.id.sp_unit) // 单位选择
        // Position callback: the current position returns at once; an add entry snaps back to the
        // previous unit and opens a unit dialog; any other position applies a custom or system
        // unit to currentData and refreshes price, amount and popup.
        val adapter = BaseArrayAdapter(mContext, sp_unit, listSymbol as ArrayList<String>, null, {
            if (unitPosition == it) return@BaseArrayAdapter
            val unitId = listSymbol[it]
            when {
                unitId == "新增单位" || listSymbol[it] == "新增辅助单位" -> { // 当前选中"代填新增单位" 直接回到之前的的状态,重新校验
                    // 当前未选中单位，选择添加存在默认是第一个未添加单位
                    val previousPosition = unitPosition
                    // The spinner is not left on the add entry: it returns to the previous unit,
                    // or to position 0 before any choice.
                    val selectedPosition = previousPosition.takeIf { it >= 0 } ?: 0
                    setSelection(sp_unit, selectedPosition)
                    // 自定义选中单位初始化界面
                    if (unitList != null && unitList.size == 1 && unitList[0].unitName == "") {// 无尽添加
                        SimpleUnitBaseDialog(mContext) { unitName ->
                            if (!listSymbol.contains(unitName)) {
                                listSymbol.add(unitName)
                                unitIndexMap.add(-1)
                                customUnitCache[unitName] = Pair(currentData?.unitPrice, "1")
                                initUnitSpinner(listSymbol, unitList, unitIndexMap, customUnitCache)
                            }
                            setSelection(sp_unit, listSymbol.indexOf(unitName))
                        }.show()
                    } else { // 系统单位填充单位
                        // 有尽单位添加,商品单位框中第一个单位
                        val inputUnitName = unitList?.firstOrNull()?.unitName ?: ""
                        // 添加手动录入和自定义单位混合界面
                        val dialog = SimpleUnitEditDialog(
                            mContext, "Add", inputUnitName, null
                        ) { unitName, ratio, _ ->
                            if (!listSymbol.contains(unitName)) {
                                listSymbol.add(unitName)
                                unitIndexMap.add(-1)
                                customUnitCache[unitName] = Pair(currentData?.unitPrice, ratio)
                                initUnitSpinner(listSymbol, unitList, unitIndexMap, customUnitCache)
                            }
                            setSelection(sp_unit, listSymbol.indexOf(unitName))
                        }
                        // Under floating conversion the dialog can also change the temporary
                        // assist unit, after which the whole panel is re-rendered from
                        // currentData.
                        if (FloatingConversionUtils.isEnabled()) {
                            dialog.enableFloatingConversion(
                                unitList,
                                currentData?.floatingTemporaryAssistUnit
                            ) { _, _, _, _ ->
                                currentData?.let { product -> setPageData(product) }
                            }
                        }
                        dialog.show()
                    }
                }

                else -> {// 切换其他单位文字
                    when (unitIndexMap.getOrNull(it)) {
                        // A null index means there is no unit to apply, so nothing changes.
                        null -> return@BaseArrayAdapter
                        // 代填入自定义单位
                        -1 -> {
                            val currentUnitName = listSymbol[it]
                            // A custom unit restores the price and ratio cached when it was added
                            // and clears the last-buy state.
                            val customPrice = customUnitCache[unitId]
                            currentData?.unitPrice = customPrice?.first
                            currentData?.ratio = customPrice?.second
                            unitPosition = it
                            val currentProduct = currentData
                            if (FloatingConversionUtils.isEnabled() && currentProduct != null) {
                                FloatingConversionUtils.unitByName(currentProduct, currentUnitName)
                                    ?.let { FloatingConversionUtils.switchSelectionUnit(currentProduct, it, personType) }
                            } else {
                                currentData?.unitName = currentUnitName
                            }
                            clearLastBuyPriceState()
                            requireView().findViewById<EditText>(R.id.et_final_price)
                                .setText(currentData?.unitPriceDeal)
                            updateFloatingPriceUnitUi()
                            setRebuyView()
                            setTotalPrice()
                            dismissPricePop()
                        }
                        // 商品系统单位切换
                        else -> {
                            // The !! holds because this branch runs only for a non-null index.
                            // Outside floating conversion the unit's ratio is copied and the price
                            // chosen by applyLastBuyPriceFromUnit.
                            val selectedUnit = unitList?.getOrNull(unitIndexMap[it]!!)
                            choseUnitBean = selectedUnit
                            unitPosition = it
                            val currentProduct = currentData
                            if (FloatingConversionUtils.isEnabled() && currentProduct != null && selectedUnit != null) {
                                FloatingConversionUtils.switchSelectionUnit(currentProduct, selectedUnit, personType)
                            } else {
                                currentData?.unitName = listSymbol[it]
                                currentData?.ratio = choseUnitBean?.ratio
                                applyLastBuyPriceFromUnit(choseUnitBean)
                            }
                            setFinalPriceText(currentData)
                            updateFloatingPriceUnitUi()
                            setRebuyView()
                            setTotalPrice()
                            dismissPricePop()
                        }
                    }
                }
            }
        })
        // The adapter gets the same add-entry label that setPageData inserted into the list.
        adapter.ignoreTv = (
            if (FloatingConversionUtils.isEnabled()) {
                if (!FloatingConversionUtils.baseUnit(mProductBean!!)?.unitName.isNullOrEmpty()) "新增辅助单位" else "新增单位"
            } else {
                "新增单位"
            }
        )
        requireView().findViewById<Spinner>(R.id.sp_unit).adapter = adapter
    }


    // 判断单位最近销售数量，是否有最近销售数量，有就显示最近购买价按钮
    private fun showLastPricePop() {
        // Opens only while the rebuy badge is visible.
        if (requireView().findViewById<View>(R.id.view_rebuy).visibility != View.VISIBLE) {
            return
        }
        val selectedUnit = if (FloatingConversionUtils.isEnabled()) {
            currentData?.let { FloatingConversionUtils.priceUnit(it) } ?: choseUnitBean
        } else {
            choseUnitBean
        }
        // Tapping the popup takes the unit's recent sale price only when a recent sale quantity
        // exists; the popup closes either way.
        val isVisRecentlySale = MpsUtils.isPriceNotEmpty(selectedUnit?.recentlySaleNum)
        pricePopWin?.dismiss()
        pricePopWin = SimpleOrderPricePopWin(mContext) {
            if (isVisRecentlySale) {
                currentData?.unitPrice = selectedUnit?.recentlySalePrice
                setFinalPriceText(currentData)
                setTotalPrice()
                setRebuyView()
            }
            dismissPricePop()
        }
        pricePopWin?.setViewBgRight(true)
        applyLastPricePopContent()
        showPopAtItem()
    }

    /**
     * 价格变化时处理低于成本价弹窗提示
     */
    private fun handleBelowCostHintChange() {
        // Only for customer lines with the below-cost hint enabled. A popup opened by typing or by
        // the badge is refreshed or reopened whatever the cost; otherwise it shows when below cost
        // and closes when not.
        if (personType == 1 && MpsUtils.shouldShowBelowCostPriceHint()) {
            val priceStr = requireView().findViewById<EditText>(R.id.et_final_price).text.toString()
                .trim()
            currentData?.unitPrice = priceStr
            val isBelowCost = currentData?.isBelowCostPrice(priceStr) == true
            if (lastPricePopFromFocus) {
                if (pricePopWin?.isShowing() == true) {
                    applyLastPricePopContent()
                    showPopAtItem()
                } else {
                    showLastPricePop()
                }
                return
            }
            if (isBelowCost) {
                // 如果已经在显示，只更新数据
                if (pricePopWin?.isShowing() == true) {
                    applyLastPricePopContent()
                    showPopAtItem()
                } else {
                    // 如果没在显示，显示弹窗
                    showLastPricePop()
                }
            } else {
                // 不低于成本价时，关闭弹窗
                pricePopWin?.dismiss()
            }
        }
    }

    private fun handleLastPricePopOnInput() {
        if (!hasScanLastBuyPriceHint()) {
            return
        }
        // Setting the flag stops handleBelowCostHintChange from closing the popup when the price
        // rises above cost.
        lastPricePopFromFocus = true
        if (pricePopWin?.isShowing() == true) {
            applyLastPricePopContent()
            showPopAtItem()
        } else {
            showLastPricePop()
        }
    }

    private fun applyLastPricePopContent() {
        // Builds the popup content from the price field: the selected unit's sale price, recent
        // quantity and time, and cost information.
        val selectedUnit = if (FloatingConversionUtils.isEnabled()) {
            currentData?.let { FloatingConversionUtils.priceUnit(it) } ?: choseUnitBean
        } else {
            choseUnitBean
        }
        // 获取当前销售价
        val priceStr = requireView().findViewById<EditText>(R.id.et_final_price).text.toString()
            .trim()
        currentData?.unitPrice = priceStr
        // 是否关联销售低于成本价
        var isBelowCost =
            personType == 1 && MpsUtils.shouldShowBelowCostPriceHint() && currentData?.isBelowCostPrice(
                priceStr
            ) == true
        // 成本价
        val unitCostPrice = currentData?.unitCostPrice
        var costPriceNoUnit: String? = null
        // Below cost with cost-price power, the cost reads price/unit, e.g. cost 8 on unit box
        // gives 8/box with the number formatted by dealPrice.
        if (isBelowCost) {
            if (!unitCostPrice.isNullOrEmpty() && MpsUtils.hasCostPricePower()) {
                val costPriceUnit = if (FloatingConversionUtils.isEnabled()) {
                    currentData?.let { FloatingConversionUtils.priceUnit(it)?.unitName }
                        ?: choseUnitBean?.unitName
                } else {
                    choseUnitBean?.unitName
                }
                costPriceNoUnit = "${MpsUtils.dealPrice(unitCostPrice)}${
                    if (!costPriceUnit.isNullOrEmpty()) {
                        "/$costPriceUnit"
                    } else {
                        ""
                    }
                }"
            }
        }
        // 是否显示成本价
        var noUnitCost: String? = null
        // isShowCost is 2 below cost; 1 when a customer line with associationCostPriceShow 0 and
        // cost-price power yields a cost text; otherwise 0. The default unit shows the SKU cost
        // per default unit, another unit that cost converted with the unit's ratio, and a missing
        // cost counts as 0.
        var isShowCost = if (isBelowCost) {
            2
        } else if (personType == 1 && Constants.associationCostPriceShow == 0 && MpsUtils.hasCostPricePower()) {
            val sku = currentData?.simpleGoodsSkuVOList?.firstOrNull()
            val baseCostPrice = (sku?.costPrice ?: "0").ifEmpty { "0" }
            val defaultUnitName = sku?.simpleGoodsUnitVOList?.firstOrNull {
                it.isDefault() == 1
            }?.unitName
            if (selectedUnit?.isDefault() == 1) {
                // 选中的是商品的默认单位
                noUnitCost = "${MpsUtils.dealPrice(baseCostPrice)}/${defaultUnitName ?: ""}"
            } else {
                // 商品单位的换算成添加商品价格单位
                val ratio = selectedUnit?.ratio
                val costPriceUnitName = if (FloatingConversionUtils.isEnabled()) {
                    currentData?.floatingPriceUnitName ?: choseUnitBean?.unitName
                } else {
                    choseUnitBean?.unitName
                }
                if (!ratio.isNullOrEmpty() && !costPriceUnitName.isNullOrEmpty()) {
                    noUnitCost =
                        "${MpsUtils.dealPrice(SimpleArith.stringArith2(baseCostPrice, ratio, 3))}/${costPriceUnitName}"
                }
            }
            if (!noUnitCost.isNullOrEmpty()) {
                1
            } else {
                0
            }
        } else {
            0
        }
        // 销售价
        val unitSalePrice = "${MpsUtils.dealPrice(selectedUnit?.unitSalePrice)}${if (selectedUnit?.unitName.isNullOrEmpty()) "" else "/${selectedUnit?.unitName}"}"
        // The sale price gets a /unit suffix only when the unit has a name; recent quantity and
        // time are passed as strings.
        pricePopWin?.setPriceData(
            unitSalePrice,
            MpsUtils.changeValue(selectedUnit?.recentlySaleNum).toString(),
            selectedUnit?.recentlySaleTime.toString(),
            personType == 1, noUnitCost, isShowCost, costPriceNoUnit
        )
    }

    /**
     * 设置键盘弹出弹窗自动跟随，保证最近成交价弹窗不会被遮挡
     */
    private fun setupPricePopKeyboardReposition() {
        // Any earlier listener is removed first, so repeated setup leaves a single one.
        pricePopKeyboardLayoutListener?.let {
            requireView().findViewById<LinearLayout>(R.id.ll_num)?.viewTreeObserver?.removeOnGlobalLayoutListener(it)
        }
        // After each layout pass of the ll_num tree, such as the resize when the keyboard opens,
        // the popup is re-anchored above the price field while it shows and the field has focus.
        pricePopKeyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            if (pricePopWin?.isShowing() == true && requireView().findViewById<EditText>(R.id.et_final_price)?.hasFocus() == true) {
                requireView().findViewById<EditText>(R.id.et_final_price)?.let { pricePopWin?.showAboveAnchorByArrowRight(it) }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.ll_num)?.viewTreeObserver?.addOnGlobalLayoutListener(pricePopKeyboardLayoutListener!!)
    }

    /**
     * 判断软键盘是否弹出
     */
    private fun isKeyboardVisible(): Boolean {
        val rootView = requireView().findViewById<LinearLayout>(R.id.ll_num)?.rootView ?: return false
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        // Compares the root height with the bottom of the visible frame: 2000 and 1200 differ by
        // 800, so the keyboard counts as open.
        val heightDiff = rootView.height - rect.bottom
        return heightDiff > 200  // 简单判断：高度差大于200像素认为键盘弹出
    }

    /**
     * 通过调整 ScrollView 的滚动位置，确保价格输入框尽量出现在可视安全区域内。
     */
    private fun ensurePriceFieldVisibleForPop() {
        if (requireView().findViewById<ScrollView>(R.id.sv_layout).visibility != View.VISIBLE) {
            return
        }
        // Posted so measurement uses finished layout. The price row's rect is mapped into the
        // scroll view and the target leaves 100dp above its top, clamped at 0; a top of 900px with
        // 300px reserved scrolls to 600. Moves of 8px or less are skipped.
        requireView().findViewById<ScrollView>(R.id.sv_layout).post {
            val basePrice = requireView().findViewById<FrameLayout>(R.id.ll_price)
            val rectPrice = Rect()
            basePrice.getDrawingRect(rectPrice)
            requireView().findViewById<ScrollView>(R.id.sv_layout).offsetDescendantRectToMyCoords(basePrice, rectPrice)
            val reservedPopSpace = UIUtils.dip2px(GlobalApplication.getContext(), 100)// 100dp作为弹窗弹出空间
            val priceTop = rectPrice.top
            val targetScrollY = (priceTop - reservedPopSpace).coerceAtLeast(0)
            if (abs(requireView().findViewById<ScrollView>(R.id.sv_layout).scrollY - targetScrollY) > 8) {
                requireView().findViewById<ScrollView>(R.id.sv_layout).scrollTo(0, targetScrollY)
            }
        }
    }

    /**
     * 核心控制：键盘在/不在都能正确居中上移
     */
    private fun showPopAtItem() {
        val mint_price = requireView().findViewById<EditText>(R.id.et_final_price) ?: return
        // An open popup is re-anchored at once; a first show waits 200ms with the keyboard open,
        // otherwise only until the next post.
        ensurePriceFieldVisibleForPop()
        if (pricePopWin?.isShowing() == true) {
            pricePopWin?.showAboveAnchorByArrowRight(mint_price)
            return
        }
        if (isKeyboardVisible()) {
            // 键盘已弹出 → 延迟执行
            mint_price.postDelayed({
                pricePopWin?.showAboveAnchorByArrowRight(mint_price)
            }, 200)
        } else {
            // 键盘没弹 → 直接跟随
            mint_price.post {
                pricePopWin?.showAboveAnchorByArrowRight(mint_price)
            }
        }
    }

    // 计算金额
    fun setTotalPrice() {
        // Floating conversion refreshes the selection quantity and prices by the price-unit
        // quantity; a blank price or quantity leaves transMoney null. No view is updated here.
        currentData?.let {
            if (FloatingConversionUtils.isEnabled()) {
                FloatingConversionUtils.updateSelectionQuantity(it)
            }
            val num = if (FloatingConversionUtils.isEnabled()) {
                FloatingConversionUtils.selectionPriceQuantity(it)
            } else {
                it.num
            }
            val price = it.unitPrice
            it.transMoney = if (price.isNullOrBlank() || num.isNullOrBlank()) {
                null
            } else {
                val transMoneyStr = getTransMoney(price, num)
                MpsUtils.changeValue(transMoneyStr)
            }
        }
    }

    private fun setFinalPriceText(productBean: ProductBean?) {
        productBean?.let {
            // A national-barcode line with a zero price has it blanked so the field shows empty;
            // the field always shows unitPriceDeal.
            if (it.isNationalGoodsBarCode() == true) {
                if (MpsUtils.toDouble(it.unitPrice) == 0.0) { // 主动清空单价
                    it.unitPrice = ""
                }
            }
        }
        requireView().findViewById<EditText>(R.id.et_final_price).setText(productBean?.unitPriceDeal)
    }

    private fun updateFloatingPriceUnitUi() {
        val currentProduct = currentData
        // The price unit label and switch show only for an assist selection unit under floating
        // conversion; the price field's right padding becomes 28dp to make room for them, else
        // 1dp.
        val isFloatingPriceUnitVisible = FloatingConversionUtils.isEnabled() &&
            currentProduct != null &&
            FloatingConversionUtils.isSelectionAssist(currentProduct)
        requireView().findViewById<ImageView>(R.id.iv_price_unit_switch)?.visibility =
            if (isFloatingPriceUnitVisible) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_price_unit)?.visibility =
            if (isFloatingPriceUnitVisible) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_price_unit)?.text =
            if (isFloatingPriceUnitVisible) {
                "/${FloatingConversionUtils.selectionPriceUnit(currentProduct!!)?.unitName.orEmpty()}"
            } else {
                ""
            }
        requireView().findViewById<EditText>(R.id.et_final_price)?.run {
            setPadding(
                paddingLeft,
                paddingTop,
                UIUtils.dip2px(mContext, if (isFloatingPriceUnitVisible) 28f else 1f),
                paddingBottom
            )
        }
        // For suppliers without cost-price power, the shade appends the price unit in that case.
        if (personType == 2 && !MpsUtils.hasCostPricePower() && isFloatingPriceUnitVisible) {
            requireView().findViewById<TextView>(R.id.tv_price_shade)?.text =
                "***/${FloatingConversionUtils.selectionPriceUnit(currentProduct!!)?.unitName.orEmpty()}"
        } else {
            requireView().findViewById<TextView>(R.id.tv_price_shade)?.text = "***"
        }
    }

    private fun showPriceUnitChooser() {
        // Needs both a base and an assist unit; the choice sets floatingAssistUnitIsPrice to 1 or
        // 0 and refreshes price, badge and amount.
        val currentProduct = currentData ?: return
        val baseUnit = FloatingConversionUtils.baseUnit(currentProduct) ?: return
        val assistUnit = FloatingConversionUtils.assistUnit(currentProduct) ?: return
        FloatingPriceUnitDialog(
            requireContext(),
            "按“${baseUnit.unitName}”计价",
            "按“${assistUnit.unitName}”计价",
            FloatingConversionUtils.isPricedByAssist(currentProduct)
        ) { pricedByAssist ->
            currentProduct.floatingAssistUnitIsPrice = if (pricedByAssist) 1 else 0
            setFinalPriceText(currentProduct)
            updateFloatingPriceUnitUi()
            setRebuyView()
            setTotalPrice()
        }.show()
    }

    // 购买按钮展示
    fun setRebuyView() {
        // The badge shows for a recent-price hint or a below-cost sale and turns red when below
        // cost, as does a customer's price text; its click listener is replaced on every call.
        val priceStr = requireView().findViewById<EditText>(R.id.et_final_price).text.toString()
            .trim()
        val isBelowCost =
            personType == 1 && MpsUtils.shouldShowBelowCostPriceHint() && currentData?.isBelowCostPrice(
                priceStr
            ) == true
        val hasRecent = hasScanLastBuyPriceHint()
        requireView().findViewById<View>(R.id.view_rebuy).visibility =
            if (hasRecent || isBelowCost) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.view_rebuy).setBackgroundResource(
            if (isBelowCost) {
                R.drawable.shape_right_tip_red
            } else {
                R.drawable.shape_right_tip
            }
        )
        // 销售设置价格颜色
        if (personType == 1) requireView().findViewById<EditText>(R.id.et_final_price)
            .setTextColor(
                UIUtils.getColor(
                    mContext,
                    if (isBelowCost) R.color.color_FE3D43 else R.color.color_333333
                )
            )
        // 设置点击事件
        requireView().findViewById<View>(R.id.view_rebuy).setOnClickListener {
            if (MpsUtils.shouldShowBelowCostPriceHint()) {
                handleBelowCostHintChange()
            }
            if (hasScanLastBuyPriceHint()) {
                handleLastPricePopOnInput()
            }
        }
    }

    private fun hasScanLastBuyPriceHint(): Boolean {
        // No partner or no pending line means no hint; under floating conversion the selection
        // price unit must carry a recent sale price.
        if (partnerId.isNullOrEmpty()) return false
        val prod = currentData ?: return false
        return if (FloatingConversionUtils.isEnabled()) {
            MpsUtils.isPriceNotEmpty(FloatingConversionUtils.selectionPriceUnit(prod)?.recentlySalePrice)
        } else {
            prod.hasLastBuyPriceHint()
        }
    }

    private fun applyLastBuyPriceFromUnit(unit: ProductUnitBean?) {
        val recentlySalePrice = unit?.recentlySalePrice
        // Price by the selection-with-price config: 1 uses the recent price when present, else the
        // unit sale price; 2 clears both and flags not-fill when a partner and a recent price
        // exist; any other value uses the sale price and keeps the recent price for the hint.
        when (Constants.systemConfigMap["simple_sale_selection_with_price"]) {
            "1" -> {
                currentData?.recentlySalePrice = recentlySalePrice
                currentData?.unitPrice = if (MpsUtils.isPriceNotEmpty(recentlySalePrice)) {
                    recentlySalePrice
                } else {
                    unit?.unitSalePrice
                }
                currentData?.setNotFillRecentlySalePriceLocal(false)
            }
            "2" -> {
                currentData?.recentlySalePrice = null
                currentData?.unitPrice = null
                currentData?.setNotFillRecentlySalePriceLocal(
                    !partnerId.isNullOrEmpty() && MpsUtils.isPriceNotEmpty(recentlySalePrice)
                )
            }
            else -> {
                currentData?.recentlySalePrice = recentlySalePrice
                currentData?.unitPrice = unit?.unitSalePrice
                currentData?.setNotFillRecentlySalePriceLocal(false)
            }
        }
    }

    private fun clearLastBuyPriceState() {
        // Used for custom units: drops the recent price and the not-fill flag.
        currentData?.recentlySalePrice = null
        currentData?.setNotFillRecentlySalePriceLocal(false)
    }

    /**
     * 关闭弹窗
     */
    private fun dismissPricePop(resetFocusState: Boolean = true) {
        // By default the focus flag is reset as well.
        if (resetFocusState) {
            lastPricePopFromFocus = false
        }
        pricePopWin?.dismiss()
    }

    private fun setSelection(sp: Spinner, position: Int) {
        try {
            // Selects with animation; any exception from the spinner is swallowed.
            sp.setSelection(position, true)
        } catch (e: Exception) {

        }
    }

    private fun triggerUnitSelection(
        position: Int,
        listSymbol: MutableList<String>,
        unitList: ArrayList<ProductUnitBean>?,
        unitIndexMap: ArrayList<Int?>,
        customUnitCache: HashMap<String, Pair<String?, String?>>
    ) {
        // Applies the unit at a spinner position without a tap, as setPageData needs for the
        // initial unit. Unlike the adapter callback it leaves unitPosition alone, shows a custom
        // unit's price through changeValue, and returns before any refresh for a null index.
        when (unitIndexMap.getOrNull(position)) {
            null -> return

            -1 -> {
                val customUnitName = listSymbol[position]
                val customPrice = customUnitCache[customUnitName]
                currentData?.unitPrice = customPrice?.first
                currentData?.ratio = customPrice?.second
                currentData?.unitName = customUnitName
                clearLastBuyPriceState()
                requireView().findViewById<EditText>(R.id.et_final_price)
                    .setText(MpsUtils.changeValue(currentData?.unitPrice))
            }

            else -> {
                choseUnitBean = unitList?.getOrNull(unitIndexMap[position]!!)
                val currentProduct = currentData
                val selectedUnit = choseUnitBean
                if (FloatingConversionUtils.isEnabled() && currentProduct != null && selectedUnit != null) {
                    FloatingConversionUtils.switchSelectionUnit(currentProduct, selectedUnit, personType)
                } else {
                    currentData?.unitName = listSymbol[position]
                    currentData?.ratio = choseUnitBean?.ratio
                    applyLastBuyPriceFromUnit(choseUnitBean)
                }
                setFinalPriceText(currentData)
            }
        }
        updateFloatingPriceUnitUi()
        setRebuyView()
        setTotalPrice()
    }
}
