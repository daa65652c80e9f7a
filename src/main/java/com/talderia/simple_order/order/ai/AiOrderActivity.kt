/*
 * Hosts three order-input pages in a pager that cannot be swiped, draws its own tab bar, and owns
 * the AiOrderHandler that other code reaches through aiHandler. initData reads the intent extras,
 * builds the handler and starts a silent load of the quantity filter config. initView waits for
 * the tab bar background to be laid out, copies its height to the tab bar, and only then builds
 * the pages and tab listeners. The filter config is fetched under a user config key, merged by
 * applyQuantityFilterConfig, and edited in a dialog that reloads it when done. Image scan events
 * reach the handler on the main thread, and onDestroy clears merge state and releases the handler.
 */
package com.talderia.simple_order.order.ai

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.KeyboardUtils
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.HandleImageScanDataEvent
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.flutter.FlutterUtil
import com.talderia.core.view.NoScrollViewPager
import com.talderia.core.viewpager.FragmentAdapter
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.AiOrderQuantityFilterConfig
import com.talderia.simple_order.handler.AiOrderHandler
import com.talderia.simple_order.order.OrderProductMergeUtil
import com.uber.autodispose.AutoDispose

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AiOrderActivity : BaseActivity() {

    /**
     * Read-only view of the handler; it is null before initData runs and after onDestroy.
     */
    val aiHandler: AiOrderHandler?
        get() = aiOrderHandler
    private lateinit var fragmentAdapter: FragmentAdapter
    /**
     * Follows the pager's selected position; only onPageSelected sets it, and both switchToTab and
     * updateTabStyle read it.
     */
    private var currentTabIndex = 0
    private val fragments = ArrayList<androidx.fragment.app.Fragment>()
    private var aiOrderHandler: AiOrderHandler? = null
    private var personType: Int = 1
    private var sourceId: String? = null
    /**
     * Latest applied filter config; it stays null until the first successful load, and outside
     * code can only replace it through updateQuantityFilterConfig.
     */
    var quantityFilterConfig: AiOrderQuantityFilterConfig? = null
        private set

    override fun getLayoutId(): Int {
        return R.layout.activity_ai_order
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "AI 开单"
    }

    override fun initData() {
        super.initData()
        // personType falls back to 1 when the extra is absent; sourceId may be null.
        personType = intent.getIntExtra("personType", 1)
        sourceId = intent.getStringExtra("id")
        aiOrderHandler = AiOrderHandler.create(this, personType, sourceId)
        // Uses the default flags, so errors stay silent; because quantityFilterConfig is still
        // null here, the first result is applied even when it is empty.
        loadQuantityFilterConfig()
    }

    override fun initView() {
        super.initView()
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_setting).setOnClickListener { openQuantityFilterSetting() }

        val tabBarBg = findViewById<ImageView>(R.id.tab_bar_bg)
        tabBarBg.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the pages and tab listeners
                // are set up once and later layout passes do not add fragments again.
                findViewById<ImageView>(R.id.tab_bar_bg).viewTreeObserver.removeOnGlobalLayoutListener(this)
                val bgHeight = findViewById<ImageView>(R.id.tab_bar_bg).height
                // A height of 0 means the background had nothing to measure, so the tab bar keeps
                // the height from its layout file.
                if (bgHeight > 0) {
                    val params = findViewById<LinearLayout>(R.id.tab_bar).layoutParams
                    params.height = bgHeight
                    findViewById<LinearLayout>(R.id.tab_bar).layoutParams = params
                }
                // The pager and tab listeners do not exist until this first layout pass, so tab
                // clicks before then do nothing.
                initViewPager()
                initTabClickListeners()
            }
        })
    }

    private fun initViewPager() {
        val fragmentVoice: androidx.fragment.app.Fragment = AiOrderVoiceFragment()
        val voiceArgs = Bundle()
        voiceArgs.putInt("personType", personType)
        fragmentVoice.arguments = voiceArgs
        // The image page comes from FlutterUtil; the voice and text pages get personType through
        // their arguments.
        val fragmentImage = FlutterUtil.getScanPictureFragment()
        val fragmentText: androidx.fragment.app.Fragment = AiOrderTextFragment()
        val textArgs = Bundle()
        textArgs.putInt("personType", personType)
        fragmentText.arguments = textArgs
        // The order of these adds fixes page indices 0, 1 and 2, which must match
        // initTabClickListeners and the when branches in updateTabStyle.
        fragments.add(fragmentVoice)
        fragments.add(fragmentImage)
        fragments.add(fragmentText)
        val titles = arrayListOf("语音", "图片", "文本")
        fragmentAdapter = FragmentAdapter(supportFragmentManager, fragments, titles)
        findViewById<NoScrollViewPager>(R.id.view_pager).setAdapter(fragmentAdapter)
        // A limit of 2 with three pages keeps every page alive, so switching tabs does not
        // recreate them.
        findViewById<NoScrollViewPager>(R.id.view_pager).setOffscreenPageLimit(2)
        // Swiping is turned off, so pages change only through tab clicks that call setCurrentItem.
        findViewById<NoScrollViewPager>(R.id.view_pager).setCanScroll(false)
        findViewById<NoScrollViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                currentTabIndex = position
                updateTabStyle()
                // The keyboard is hidden on every page change, so it does not stay open after
                // leaving a page that has an input field.
                KeyboardUtils.hideSoftInput(this@AiOrderActivity)
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        val tabBarContainer = findViewById<FrameLayout>(R.id.tab_bar_container)
        // The first styling waits for the container's layout so createSelectedBackground can read
        // a real height for its corner radius.
        tabBarContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<FrameLayout>(R.id.tab_bar_container).viewTreeObserver.removeOnGlobalLayoutListener(this)
                updateTabStyle()
            }
        })
    }

    private fun initTabClickListeners() {
        findViewById<TextView>(R.id.tab_voice).setOnClickListener { switchToTab(0) }
        findViewById<TextView>(R.id.tab_image).setOnClickListener { switchToTab(1) }
        findViewById<TextView>(R.id.tab_text).setOnClickListener { switchToTab(2) }
    }

    private fun switchToTab(index: Int) {
        // Selecting the current tab again is ignored, which skips a redundant setCurrentItem.
        if (index == currentTabIndex) {
            return
        }
        findViewById<NoScrollViewPager>(R.id.view_pager).setCurrentItem(index)
    }

    private fun createSelectedBackground(): GradientDrawable {
        val bar = findViewById<FrameLayout>(R.id.tab_bar_container)
        // Half the container height gives fully rounded ends: a 64px container gives a 32px
        // radius. Before layout the height is 0 and dp_8 is used instead.
        val radius = if (bar.height > 0) bar.height / 2f else 
            resources.getDimension(R.dimen.dp_8)
        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                resources.getColor(R.color.tab_selected_start, null),
                resources.getColor(R.color.tab_selected_end, null)
            )
        ).apply {
            cornerRadius = radius
        }
    }

    /**
     * Resets all three tabs to the unselected style, then highlights the tab at currentTabIndex;
     * an index outside 0..2 leaves all three unselected.
     */
    private fun updateTabStyle() {
        findViewById<TextView>(R.id.tab_voice).setTextColor(resources.getColor(R.color.color_333333, null))
        findViewById<TextView>(R.id.tab_image).setTextColor(resources.getColor(R.color.color_333333, null))
        findViewById<TextView>(R.id.tab_text).setTextColor(resources.getColor(R.color.color_333333, null))
        findViewById<TextView>(R.id.tab_voice).setBackgroundResource(android.R.color.transparent)
        findViewById<TextView>(R.id.tab_image).setBackgroundResource(android.R.color.transparent)
        findViewById<TextView>(R.id.tab_text).setBackgroundResource(android.R.color.transparent)

        val selectedBackground = createSelectedBackground()
        when (currentTabIndex) {
            0 -> {
                findViewById<TextView>(R.id.tab_voice).setTextColor(resources.getColor(R.color.white, null))
                findViewById<TextView>(R.id.tab_voice).setBackground(selectedBackground)
            }
            1 -> {
                findViewById<TextView>(R.id.tab_image).setTextColor(resources.getColor(R.color.white, null))
                findViewById<TextView>(R.id.tab_image).setBackground(selectedBackground)
            }
            2 -> {
                findViewById<TextView>(R.id.tab_text).setTextColor(resources.getColor(R.color.white, null))
                findViewById<TextView>(R.id.tab_text).setBackground(selectedBackground)
            }
        }
    }

    fun updateQuantityFilterConfig(config: AiOrderQuantityFilterConfig) {
        quantityFilterConfig = config
    }

    /**
     * The parsed config replaces the held one when its switch is on, when it has any condition,
     * when nothing is held yet, or when the caller allows it. For example, an empty result with a
     * config already held and allowEmptyOverride false changes nothing.
     */
    private fun applyQuantityFilterConfig(parsed: AiOrderQuantityFilterConfig, allowEmptyOverride: Boolean) {
        // 无筛选条件且已有配置时，除非允许覆盖，否则保留旧配置。
        if (parsed.isSwitchOn() || parsed.hasAnyCondition() || quantityFilterConfig == null || allowEmptyOverride) {
            updateQuantityFilterConfig(parsed)
        }
    }

    /**
     * showLoading wraps the request in the loading dialog, showError shows the error message in a
     * toast, and forceApply lets an empty result overwrite the held config. onResult gets true
     * after the config is applied and false on error.
     */
    fun loadQuantityFilterConfig(showLoading: Boolean = false, showError: Boolean = false, forceApply: Boolean = false, onResult: ((Boolean) -> Unit)? = null) {
        if (showLoading) {
            showLoadingDialog()
        }
        // AutoDispose ties the request to the activity's scope provider; the second argument is an
        // empty map.
        rxManager.subscribe(MyRetrofit.create.queryUserConfigValue("SIMPLE_AI_ORDER_QUANTITY_FILTER", HashMap()).compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
            if (showLoading) {
                hideLoadingDialog()
            }
            val config = AiOrderQuantityFilterConfig.from(it)
            // An empty result is still applied when the caller forces it or when no config is held
            // yet.
            applyQuantityFilterConfig(config, forceApply || quantityFilterConfig == null)
            onResult?.invoke(true)
        }, {
            if (showLoading) {
                hideLoadingDialog()
            }
            if (showError) {
                ToastUtils.showToast(it.message)
            }
            onResult?.invoke(false)
        }))
    }

    private fun openQuantityFilterSetting() {
        // Reloads with the loading dialog, error toast and forced apply before opening, so the
        // dialog starts from the fetched value; if the load fails, no dialog opens.
        loadQuantityFilterConfig(true, true, true) {
            if (it) {
                // Falls back to a default-constructed config if nothing has been applied yet.
                showQuantityFilterDialog(quantityFilterConfig ?: AiOrderQuantityFilterConfig())
            }
        }
    }

    private fun showQuantityFilterDialog(config: AiOrderQuantityFilterConfig) {
        // The dialog gets config.copy() instead of the held instance, and its callback reloads
        // with forceApply so a saved config with no conditions still replaces the held one.
        AiOrderCountFilterDialog(this, config.copy(), { loadQuantityFilterConfig(forceApply = true) }).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getHandleImageScanDataEvent(event: HandleImageScanDataEvent) {
        // When this flag is true, the scan data goes straight to the handler with false as the
        // second argument; otherwise the user chooses first.
        if (Constants.ORDER_SALE_PAGE_IS_EMPTY) {
            aiOrderHandler?.handleImageScanData(event.id, false)
        } else {
            PSMsgDialog(mContext).setTitle(getString(R.string.ai_order_operation_reminder_title))
                .setMsg(getString(R.string.ai_order_operation_reminder_msg)).setLeft(getString(R.string.ai_order_cover_existing)).setRight(getString(R.string.ai_order_continue_add))
                .setBtnOkListener(object : BtnMsgOkListener {
                    // The OK button passes false and the cancel button passes true as the second
                    // argument to handleImageScanData.
                    override fun onBtnOkClick() {
                        aiOrderHandler?.handleImageScanData(event.id, false)
                    }

                    override fun onBtnCancelClick() {
                        aiOrderHandler?.handleImageScanData(event.id, true)
                    }
                }).showCloseView().show()
        }
    }

    override fun onDestroy() {
        // Merge products are cleared and the handler is released before super.onDestroy; nulling
        // the field makes aiHandler return null to any later caller.
        OrderProductMergeUtil.clearCurrentOrderProductsForMerge()
        aiOrderHandler?.release()
        aiOrderHandler = null
        super.onDestroy()
    }
}
