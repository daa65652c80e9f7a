/*
 * Chooses one of four layouts for an embedded order-history tab from permission checks, then
 * builds it. Each layout is either one list fragment placed in the body frame or, when both sales
 * and distribution apply, a ViewPager of two list fragments linked to a TabLayout. The toolbar's
 * right action either takes the visible list out of its operate state or opens a batch overlay
 * whose items call switchOperateType on that list with a numeric code. hostMode, curPosition and
 * fragmentList are the shared state every click handler reads to find its target list. initView
 * wires both overlays before the first mode is applied, and onResume rebuilds only when the
 * resolved mode changes.
 */
package com.talderia.simple_order.order

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.peltafen.common.base.BaseFragment
import com.talderia.core.utils.CastUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.core.view.NoScrollViewPager
import com.talderia.core.viewpager.FragmentAdapter
import com.talderia.simple_order.R

/**
 * 嵌入历史单据 Tab 的容器：
 * - 仅销售：销售单列表 + 右侧操作；
 * - 仅配货：配货单列表 + 右侧操作；
 * - 仅采购：采购历史列表 + 右侧操作；
 * - 同时具备销售与配货时：销售单 / 配货单 ViewPager + Tab 标题；
 * - 顶栏均为容器自持（单类型时无 Tab）；子列表仅 body。
 */
class SimpleMainOrderHistoryHostFragment : BaseFragment() {

    /**
     * Holds the two dual-tab pages in POSITION_ORDER / POSITION_DISTRIBUTION order; it stays empty
     * in single-list modes, which find their list through the body frame instead.
     */
    private val fragmentList = arrayListOf<BaseFragment>()
    private var fragmentAdapter: FragmentAdapter? = null
    /**
     * Set only while the dual-tab layout is attached; cleared on rebuild and on view destruction
     * so no reference to the old pager remains here.
     */
    private var vpContent: NoScrollViewPager? = null

    /**
     * Index of the selected dual-tab page, written by the page listener and read by the
     * right-action handler and cancelEmbeddedDistributionOperate; single-list modes ignore it.
     */
    private var curPosition = 0

    override fun getLayoutId() = R.layout.fragment_simple_main_order_history_host

    /**
     * Throws when the fragment has no view, as requireView does.
     */
    private fun historyToolbarView(): View = requireView().findViewById(R.id.fl_history_toolbar)

    // 最近一次已应用的模式，onResume 时模式未变则不重建。
    private var lastAppliedMode: Int = MODE_NONE
    // 当前 host 已绑定的业务模式。
    private var hostMode: Int = MODE_NONE

    override fun initView(view: View) {
        super.initView(view)
        // Both overlays get their click handlers before the mode is applied, so the attach methods
        // only set labels and visibility. At this point hostMode is still MODE_NONE, so the sales
        // print item is first sized by the order print permission and refreshed again by the
        // attach method that runs.
        initHostDistributionBatchOverlay()
        initHostSalesBatchOverlay()
        applyHostMode(resolveHostMode())
    }

    override fun onResume() {
        super.onResume()
        // Permissions are re-read on every resume. For example, losing the sales permission while
        // the distribution tab exists moves MODE_SALES_AND_DIST to MODE_DIST_ONLY and causes a
        // full rebuild.
        val mode = resolveHostMode()
        // 模式变化且 view 已存在时重建容器内容。
        if (mode != lastAppliedMode && view != null) {
            // Old children, listeners and toolbar state are cleared first, because applyHostMode
            // only adds.
            clearHostChildren()
            applyHostMode(mode)
        }
    }

    override fun onDestroyView() {
        // Listeners are removed before super while the view still exists; runCatching keeps a
        // failed lookup from skipping the rest of the teardown.
        runCatching {
            requireView().findViewById<TabLayout>(R.id.tl_host_tabs).removeOnTabSelectedListener(hideBatchOnTabSelectedListener)
        }
        detachDualTabPageListener()
        // The adapter is detached from the pager before the fields are nulled, matching
        // clearHostChildren.
        vpContent?.adapter = null
        fragmentAdapter = null
        vpContent = null
        fragmentList.clear()
        super.onDestroyView()
    }

    override fun onStartLoad() {
        // 容器不单独拉数据
    }

    override fun initLazy() {
    }

    /**
     * 当前内嵌列表处于操作态时退出操作态；双 Tab 模式下可指定 Tab 位置，默认取当前 Tab。
     */
    fun cancelEmbeddedDistributionOperate(distributeTabPositionOverride: Int? = null) {
        // Sends code 0 to the list for the current mode, the same code the right action uses while
        // operating. This happens only when that list's view exists and it reports it is
        // operating; MODE_PURCHASE_ONLY and MODE_NONE fall through to no action.
        when (hostMode) {
            MODE_SALES_ONLY -> {
                val f = childFragmentManager.findFragmentById(R.id.fl_history_body) as? SimpleOrderListFragment ?: return
                if (f.isFragmentViewCreated() && f.isOperating()) {
                    f.switchOperateType(requireView().findViewById(R.id.tv_host_right), 0)
                }
            }

            MODE_DIST_ONLY -> {
                val f = childFragmentManager.findFragmentById(R.id.fl_history_body) as? SimpleDistributionListFragment ?: return
                if (f.isFragmentViewCreated() && f.isOperating()) {
                    f.switchOperateType(requireView().findViewById(R.id.tv_host_right), 0)
                }
            }

            MODE_SALES_AND_DIST -> {
                // The override lets a caller target a tab other than the selected one; a value
                // other than POSITION_ORDER or POSITION_DISTRIBUTION does nothing.
                val tabPosition = distributeTabPositionOverride ?: curPosition
                when (tabPosition) {
                    POSITION_ORDER -> {
                        // getFragment indexes fragmentList directly, which this mode fills with
                        // both pages in attachSalesAndDistributionTabs.
                        val f = getFragment<SimpleOrderListFragment>(0)
                        if (f.isFragmentViewCreated() && f.isOperating()) {
                            f.switchOperateType(requireView().findViewById(R.id.tv_host_right), 0)
                        }
                    }

                    POSITION_DISTRIBUTION -> {
                        val f = getFragment<SimpleDistributionListFragment>(1)
                        if (f.isFragmentViewCreated() && f.isOperating()) {
                            f.switchOperateType(requireView().findViewById(R.id.tv_host_right), 0)
                        }
                    }
                }
            }

            else -> Unit
        }
    }

    private fun hideHostDistributionBatchMenu() {
        requireView().findViewById<View>(R.id.fl_host_distribution_batch).visibility = View.GONE
    }

    private fun hideHostSalesBatchMenu() {
        requireView().findViewById<View>(R.id.fl_host_sales_batch).visibility = View.GONE
    }

    /** 把弹窗卡片顶边对齐当前 toolbar 可见底；未完成布局时延后到 post 中执行。 */
    private fun syncHostBatchCardLayoutWithToolbar(cardId: Int, overlayRoot: FrameLayout) {
        // Returns quietly when the card id isn't found in the view.
        val card = requireView().findViewById<CardView>(cardId) ?: return
        val toolbar = historyToolbarView()
        // Window positions are read only after layout, so before the first layout pass the update
        // is posted to the overlay. The caller still makes the overlay visible right away.
        if (!toolbar.isLaidOut || !overlayRoot.isLaidOut) {
            overlayRoot.post { updateCardTopMargin(toolbar, overlayRoot, card) }
        } else {
            updateCardTopMargin(toolbar, overlayRoot, card)
        }
    }

    /**
     * 把卡片顶边对齐 toolbar 可见底；toolbar 不可见时不调整。
     */
    private fun updateCardTopMargin(toolbar: View, overlayRoot: FrameLayout, card: CardView) {
        // A hidden toolbar has no visible bottom to align to, so the previous margin is kept.
        if (toolbar.visibility != View.VISIBLE) {
            return
        }
        val tb = IntArray(2)
        toolbar.getLocationInWindow(tb)
        val hole = IntArray(2)
        overlayRoot.getLocationInWindow(hole)
        // Example: toolbar top at window y 200 with height 120 and overlay root at y 80 gives
        // marginTop = 200 + 120 - 80 = 240, so the card starts just below the toolbar inside the
        // root.
        val marginTop = tb[1] + toolbar.height - hole[1]
        val lp = card.layoutParams as FrameLayout.LayoutParams
        lp.topMargin = marginTop
        // Reassigning the layout params makes the card apply the new margin.
        card.layoutParams = lp
    }

    private fun showHostDistributionBatchMenu() {
        // Only one batch overlay shows at a time: the other one is hidden first, and the card is
        // aligned before this overlay becomes visible.
        hideHostSalesBatchMenu()
        syncHostBatchCardLayoutWithToolbar(R.id.cv_host_distribution_batch, requireView().findViewById(R.id.fl_host_distribution_batch))
        requireView().findViewById<View>(R.id.fl_host_distribution_batch).visibility = View.VISIBLE
    }

    private fun showHostSalesBatchMenu() {
        hideHostDistributionBatchMenu()
        syncHostBatchCardLayoutWithToolbar(R.id.cv_host_sales_batch, requireView().findViewById(R.id.fl_host_sales_batch))
        requireView().findViewById<View>(R.id.fl_host_sales_batch).visibility = View.VISIBLE
    }

    private fun initHostDistributionBatchOverlay() {
        // Tapping the overlay outside the card dismisses it.
        requireView().findViewById<View>(R.id.fl_host_distribution_batch).setOnClickListener { hideHostDistributionBatchMenu() }
        requireView().findViewById<TextView>(R.id.tv_host_batch_warehouse_out).setOnClickListener {
            hideHostDistributionBatchMenu()
            // Each menu item hides the overlay, then sends its code (1, 2 or 3 by item) to the
            // distribution list for the current mode. Nothing happens if that list isn't found or
            // its view isn't created yet.
            distributionFragmentForBatch()?.takeIf { it.isFragmentViewCreated() }
                ?.switchOperateType(requireView().findViewById(R.id.tv_host_right), 1)
        }
        requireView().findViewById<TextView>(R.id.tv_host_batch_distribution).setOnClickListener {
            hideHostDistributionBatchMenu()
            distributionFragmentForBatch()?.takeIf { it.isFragmentViewCreated() }
                ?.switchOperateType(requireView().findViewById(R.id.tv_host_right), 2)
        }
        requireView().findViewById<TextView>(R.id.tv_host_batch_print).setOnClickListener {
            hideHostDistributionBatchMenu()
            distributionFragmentForBatch()?.takeIf { it.isFragmentViewCreated() }
                ?.switchOperateType(requireView().findViewById(R.id.tv_host_right), 3)
        }
        // Runs once at init; attachDistributionOnly and attachSalesAndDistributionTabs run it
        // again when their mode is applied.
        refreshHostBatchWarehouseMenuVisibility()
    }

    /** 配货批量菜单：出库/打单随权限显隐 */
    private fun refreshHostBatchWarehouseMenuVisibility() {
        // Each item is paired with its divider so a hidden item leaves no stray separator; the two
        // checks are independent, so either, both or neither item may show.
        val canOut = MpsUtils.hasPermissionCheck("appOrder_200013")
        val canPrint = MpsUtils.hasPermissionCheck("appOrder_200012")
        requireView().findViewById<TextView>(R.id.tv_host_batch_warehouse_out).visibility = if (canOut) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.v_host_distribution_batch_divider).visibility = if (canOut) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_host_batch_print).visibility = if (canPrint) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.v_host_distribution_batch_print_divider).visibility = if (!canPrint) View.GONE else View.VISIBLE
    }

    private fun initHostSalesBatchOverlay() {
        // Tapping the overlay outside the card dismisses it.
        requireView().findViewById<View>(R.id.fl_host_sales_batch).setOnClickListener { hideHostSalesBatchMenu() }
        // Items send codes 1 and 2 to the list returned by salesFragmentForBatch, which in
        // purchase mode is the purchase history list.
        requireView().findViewById<TextView>(R.id.tv_host_sales_batch_export).setOnClickListener {
            hideHostSalesBatchMenu()
            salesFragmentForBatch()?.takeIf { it.isFragmentViewCreated() }
                ?.switchOperateType(requireView().findViewById(R.id.tv_host_right), 1)
        }
        requireView().findViewById<TextView>(R.id.tv_host_sales_batch_print).setOnClickListener {
            hideHostSalesBatchMenu()
            salesFragmentForBatch()?.takeIf { it.isFragmentViewCreated() }
                ?.switchOperateType(requireView().findViewById(R.id.tv_host_right), 2)
        }
        refreshHostSalesBatchPrintMenuVisibility()
    }

    /** 有打印权限（采购模式看采购打印权限）才展示「打印」及其分隔线 */
    private fun refreshHostSalesBatchPrintMenuVisibility() {
        // Depends on hostMode being set already; applyHostMode sets it before any attach method
        // calls this.
        val canPrint = if (hostMode == MODE_PURCHASE_ONLY) {
            MpsUtils.hasPermissionCheck("appPurchase_600007")
        } else {
            MpsUtils.hasPermissionCheck("appOrder_200007")
        }
        val printVis = if (canPrint) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_host_sales_batch_print).visibility = printVis
        requireView().findViewById<View>(R.id.v_host_sales_batch_divider).visibility = printVis
    }

    private fun salesFragmentForBatch(): SimpleOrderListFragment? {
        return when (hostMode) {
            // Purchase mode hosts the same SimpleOrderListFragment type in the body frame, so it
            // shares this lookup with sales-only.
            MODE_SALES_ONLY, MODE_PURCHASE_ONLY -> childFragmentManager.findFragmentById(R.id.fl_history_body) as? SimpleOrderListFragment
            // getOrNull yields null when the list is empty, as after clearHostChildren, so a late
            // click does nothing.
            MODE_SALES_AND_DIST -> fragmentList.getOrNull(POSITION_ORDER) as? SimpleOrderListFragment
            else -> null
        }
    }

    private fun distributionFragmentForBatch(): SimpleDistributionListFragment? {
        return when (hostMode) {
            // The distribution list sits in the body frame only in MODE_DIST_ONLY; in the dual
            // mode it is page POSITION_DISTRIBUTION.
            MODE_DIST_ONLY -> childFragmentManager.findFragmentById(R.id.fl_history_body) as? SimpleDistributionListFragment
            MODE_SALES_AND_DIST -> fragmentList.getOrNull(POSITION_DISTRIBUTION) as? SimpleDistributionListFragment
            else -> null
        }
    }

    private fun clearHostChildren() {
        try {
            // Pending transactions are flushed so fragments not yet committed are included. The
            // list is copied before removing so the loop doesn't iterate the collection it
            // changes. Any exception is swallowed, and the rest of the reset still runs.
            childFragmentManager.executePendingTransactions()
            childFragmentManager.fragments.toList().forEach { f ->
                childFragmentManager.beginTransaction().remove(f).commitNowAllowingStateLoss()
            }
        } catch (_: Exception) {
        }
        // Must run before vpContent is nulled below, since it removes the listener through that
        // field.
        detachDualTabPageListener()
        runCatching {
            requireView().findViewById<TabLayout>(R.id.tl_host_tabs).removeOnTabSelectedListener(hideBatchOnTabSelectedListener)
        }
        try {
            // Unlinks the tabs from the old pager before the pager reference is dropped.
            requireView().findViewById<TabLayout>(R.id.tl_host_tabs).setupWithViewPager(null)
        } catch (_: Exception) {
        }
        vpContent?.adapter = null
        fragmentAdapter = null
        vpContent = null
        // Removes any ViewPager layout inflated by the dual-tab mode so the next attach starts
        // from an empty body.
        requireView().findViewById<FrameLayout>(R.id.fl_history_body).removeAllViews()
        fragmentList.clear()
        hideHostDistributionBatchMenu()
        // Returns the toolbar to its hidden baseline, and each attach method turns on only the
        // parts its mode uses. The right action also loses its handler so a tap can't reach a
        // removed list.
        requireView().findViewById<ImageView>(R.id.iv_host_back).visibility = View.GONE
        requireView().findViewById<TabLayout>(R.id.tl_host_tabs).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_host_title).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_host_title).text = ""
        requireView().findViewById<TextView>(R.id.tv_host_right).setOnClickListener(null)
        requireView().findViewById<TextView>(R.id.tv_host_right).visibility = View.INVISIBLE
        historyToolbarView().visibility = View.GONE
    }

    /** 从 ViewPager 移除双 Tab 的翻页监听 */
    private fun detachDualTabPageListener() {
        // Relies on vpContent still being set; both callers run this before nulling it.
        dualTabPageListener?.let { vpContent?.removeOnPageChangeListener(it) }
        dualTabPageListener = null
    }

    private fun applyHostMode(mode: Int) {
        // hostMode and lastAppliedMode are always set together here, so onResume compares against
        // the mode actually built.
        hostMode = mode
        lastAppliedMode = mode
        when (mode) {
            MODE_PURCHASE_ONLY -> attachPurchaseHistoryOnly()
            MODE_SALES_ONLY -> attachSalesOrderListOnly()
            MODE_DIST_ONLY -> attachDistributionOnly()
            MODE_SALES_AND_DIST -> attachSalesAndDistributionTabs()
            else -> {
                // MODE_NONE shows no toolbar and attaches no list.
                historyToolbarView().visibility = View.GONE
                hideHostDistributionBatchMenu()
            }
        }
    }

    /** 按销售/采购权限与是否有配货 Tab 决定容器模式；不内嵌时为 MODE_NONE。 */
    private fun resolveHostMode(): Int {
        // When the embedded host is not to be shown, no permission is checked.
        if (!MpsUtils.shouldShowEmbeddedOrderHistoryHost()) {
            return MODE_NONE
        }
        val sales = MpsUtils.hasPermissionCheck("appOrder_200002")
        val purchaseAppPerm = MpsUtils.hasPermissionCheck("appPurchase_600002")
        val hasDist = MpsUtils.hasSimpleDistributionFlowTab()

        // Purchase without sales gives MODE_PURCHASE_ONLY. Sales with distribution and no purchase
        // gives MODE_SALES_AND_DIST. Sales with neither purchase nor distribution gives
        // MODE_SALES_ONLY. Neither permission but distribution gives MODE_DIST_ONLY. Sales with
        // purchase, or nothing at all, gives MODE_NONE.
        return when {
            purchaseAppPerm && !sales -> MODE_PURCHASE_ONLY
            sales && hasDist && !purchaseAppPerm -> MODE_SALES_AND_DIST
            sales && !purchaseAppPerm -> MODE_SALES_ONLY
            !sales && !purchaseAppPerm && hasDist -> MODE_DIST_ONLY
            else -> MODE_NONE
        }
    }

    /**
     * Single-list toolbar: the title shows while the tabs and back button stay hidden. A null
     * rightActionText keeps the current label, and the attach methods set it right after through
     * the list fragment's static helper.
     */
    private fun showHostToolbarSingleTitle(title: String?, showRightAction: Boolean, rightActionText: String? = null) {
        historyToolbarView().visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_host_back).visibility = View.GONE
        requireView().findViewById<TabLayout>(R.id.tl_host_tabs).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_host_title).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_host_title).text = title
        if (showRightAction) {
            requireView().findViewById<TextView>(R.id.tv_host_right).visibility = View.VISIBLE
            rightActionText?.let { requireView().findViewById<TextView>(R.id.tv_host_right).text = it }
        } else {
            requireView().findViewById<TextView>(R.id.tv_host_right).visibility = View.GONE
        }
    }

    private fun attachSalesOrderListOnly() {
        hideHostDistributionBatchMenu()
        hideHostSalesBatchMenu()
        refreshHostSalesBatchPrintMenuVisibility()
        showHostToolbarSingleTitle("历史单据", showRightAction = true)
        // The label starts in the non-operating state with personType 1, matching the sales list
        // created below.
        SimpleOrderListFragment.updateExportActionView(
            requireView().findViewById(R.id.tv_host_right),
            false,
            1,
        )
        // Arguments pick the sales list with personType 1; the purchase variant differs only by
        // personType 2.
        val f = SimpleOrderListFragment().apply {
            arguments = Bundle().apply {
                putString("type", "0")
                putInt("personType", 1)
            }
        }
        // commitNow attaches the fragment before the click handler is set. The handler captures
        // this instance, and the isFragmentViewCreated check ignores taps that arrive before its
        // view exists.
        childFragmentManager.beginTransaction().replace(R.id.fl_history_body, f).commitNowAllowingStateLoss()
        requireView().findViewById<TextView>(R.id.tv_host_right).setOnClickListener {
            if (!f.isFragmentViewCreated()) return@setOnClickListener
            // While the list is operating, the action exits that state with code 0; otherwise it
            // opens the batch menu.
            if (f.isOperating()) {
                f.switchOperateType(requireView().findViewById(R.id.tv_host_right), 0)
            } else {
                showHostSalesBatchMenu()
            }
        }
    }

    private fun attachDistributionOnly() {
        hideHostSalesBatchMenu()
        refreshHostBatchWarehouseMenuVisibility()
        showHostToolbarSingleTitle("配货单", showRightAction = true)
        // The label starts in the non-operating state for the new list.
        SimpleDistributionListFragment.updateOperateActionView(requireView().findViewById(R.id.tv_host_right), false)
        val f = SimpleDistributionListFragment().apply {
            arguments = Bundle().apply { }
        }
        childFragmentManager.beginTransaction().replace(R.id.fl_history_body, f).commitNowAllowingStateLoss()
        requireView().findViewById<TextView>(R.id.tv_host_right).setOnClickListener {
            if (!f.isFragmentViewCreated()) return@setOnClickListener
            if (f.isOperating()) {
                f.switchOperateType(requireView().findViewById(R.id.tv_host_right), 0)
            } else {
                showHostDistributionBatchMenu()
            }
        }
    }

    private fun attachPurchaseHistoryOnly() {
        hideHostDistributionBatchMenu()
        hideHostSalesBatchMenu()
        // 与「仅销售」一致：单标题 + 右侧操作；采购历史复用 SimpleOrderListFragment，personType=2
        showHostToolbarSingleTitle("历史单据", showRightAction = true)
        // personType 2 in the label matches the purchase list created below.
        SimpleOrderListFragment.updateExportActionView(
            requireView().findViewById(R.id.tv_host_right),
            false,
            2,
        )
        // Runs after hostMode is MODE_PURCHASE_ONLY, so the print item follows the purchase print
        // permission.
        refreshHostSalesBatchPrintMenuVisibility()
        val f = SimpleOrderListFragment().apply {
            arguments = Bundle().apply {
                putString("type", "0")
                putInt("personType", 2)
            }
        }
        childFragmentManager.beginTransaction().replace(R.id.fl_history_body, f).commitNowAllowingStateLoss()
        requireView().findViewById<TextView>(R.id.tv_host_right).setOnClickListener {
            if (!f.isFragmentViewCreated()) return@setOnClickListener
            if (f.isOperating()) {
                f.switchOperateType(requireView().findViewById(R.id.tv_host_right), 0)
            } else {
                showHostSalesBatchMenu()
            }
        }
    }

    /** 同时具备销售与配货：销售单 / 配货单双 Tab */
    private fun attachSalesAndDistributionTabs() {
        refreshHostBatchWarehouseMenuVisibility()
        refreshHostSalesBatchPrintMenuVisibility()
        historyToolbarView().visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_host_back).visibility = View.GONE
        requireView().findViewById<TabLayout>(R.id.tl_host_tabs).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_host_title).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_host_right).visibility = View.VISIBLE
        // Previous body content is removed, then the pager layout is inflated straight into the
        // body frame.
        requireView().findViewById<FrameLayout>(R.id.fl_history_body).removeAllViews()
        layoutInflater.inflate(
            R.layout.include_main_order_history_viewpager, requireView().findViewById(R.id.fl_history_body), true
        )
        val vp = requireView().findViewById<FrameLayout>(R.id.fl_history_body).findViewById<NoScrollViewPager>(R.id.vp_main_order_history_host)
            .apply { vpContent = this }
        // With two pages, a limit of 1 keeps the other page inside the offscreen range, so neither
        // list is torn down when switching tabs.
        vp.setOffscreenPageLimit(1)
        vp.setCanScroll(false)
        // Insertion order must match POSITION_ORDER and POSITION_DISTRIBUTION and the title list
        // passed to the adapter.
        fragmentList.clear()
        SimpleOrderListFragment().apply {
            arguments = Bundle().apply {
                putString("type", "0")
                putInt("personType", 1)
            }
        }.also(fragmentList::add)
        fragmentList.add(SimpleDistributionListFragment().apply { arguments = Bundle() })
        val adapter = FragmentAdapter(
            childFragmentManager, fragmentList, arrayListOf("销售单", "配货单")
        )
        fragmentAdapter = adapter
        vp.adapter = adapter
        // currentItem is set before the page listener exists, so onPageSelected doesn't fire for
        // it, and curPosition is set by hand to match.
        vp.currentItem = POSITION_ORDER
        curPosition = POSITION_ORDER
        try {
            requireView().findViewById<TabLayout>(R.id.tl_host_tabs).setupWithViewPager(vp)
        } catch (_: Exception) {
        }
        // Removing before adding keeps a repeated attach from registering the tab listener twice.
        runCatching { requireView().findViewById<TabLayout>(R.id.tl_host_tabs).removeOnTabSelectedListener(hideBatchOnTabSelectedListener) }
        requireView().findViewById<TabLayout>(R.id.tl_host_tabs).addOnTabSelectedListener(hideBatchOnTabSelectedListener)
        requireView().findViewById<TextView>(R.id.tv_host_right).setOnClickListener {
            // Routes to the page at curPosition. An operating list exits with code 0; otherwise
            // the batch menu for that page's type opens.
            when (curPosition) {
                POSITION_ORDER -> {
                    val f = getFragment<SimpleOrderListFragment>(POSITION_ORDER)
                    if (!f.isFragmentViewCreated()) return@setOnClickListener
                    if (f.isOperating()) {
                        f.switchOperateType(requireView().findViewById(R.id.tv_host_right), 0)
                    } else {
                        showHostSalesBatchMenu()
                    }
                }

                POSITION_DISTRIBUTION -> {
                    val f = getFragment<SimpleDistributionListFragment>(POSITION_DISTRIBUTION)
                    if (!f.isFragmentViewCreated()) return@setOnClickListener
                    if (f.isOperating()) {
                        f.switchOperateType(requireView().findViewById(R.id.tv_host_right), 0)
                    } else {
                        showHostDistributionBatchMenu()
                    }
                }
            }
        }
        dualTabPageListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // An open overlay belongs to the previous page, so both are hidden before curPosition
            // moves. The label is then recomputed from the new page's operate state.
            override fun onPageSelected(position: Int) {
                hideHostDistributionBatchMenu()
                hideHostSalesBatchMenu()
                curPosition = position
                val f = fragmentList[position] as? OperateStatusListener ?: return
                when (position) {
                    POSITION_ORDER -> SimpleOrderListFragment.updateExportActionView(
                        requireView().findViewById(R.id.tv_host_right),
                        f.isOperating(),
                        1,
                    )
                    POSITION_DISTRIBUTION -> SimpleDistributionListFragment.updateOperateActionView(
                        requireView().findViewById(R.id.tv_host_right), f.isOperating()
                    )
                    else -> SimpleOrderListFragment.updateExportActionView(
                        requireView().findViewById(R.id.tv_host_right),
                        false,
                        1,
                    )
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }
        // The listener is kept in a field so detachDualTabPageListener can remove it on rebuild or
        // destroy.
        vp.addOnPageChangeListener(dualTabPageListener!!)
        // Sets the starting label, since no page-selected callback runs for the first page.
        syncRightActionLabelForDualTab()
    }

    /** 按当前 Tab 刷新右侧操作按钮文案 */
    private fun syncRightActionLabelForDualTab() {
        // Leaves the label unchanged if the page at curPosition is missing or isn't an
        // OperateStatusListener.
        val f = fragmentList.getOrNull(curPosition) as? OperateStatusListener ?: return
        when (curPosition) {
            POSITION_ORDER -> SimpleOrderListFragment.updateExportActionView(
                requireView().findViewById(R.id.tv_host_right),
                f.isOperating(),
                1,
            )

            POSITION_DISTRIBUTION -> SimpleDistributionListFragment.updateOperateActionView(
                requireView().findViewById(R.id.tv_host_right), f.isOperating()
            )

            else -> SimpleOrderListFragment.updateExportActionView(
                requireView().findViewById(R.id.tv_host_right),
                false,
                1,
            )
        }
    }

    /**
     * Hides both overlays on selection and on reselection. Reselecting the current tab fires no
     * page change, so onPageSelected alone wouldn't cover it.
     */
    private val hideBatchOnTabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            hideHostDistributionBatchMenu()
            hideHostSalesBatchMenu()
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}
        override fun onTabReselected(tab: TabLayout.Tab?) {
            hideHostDistributionBatchMenu()
            hideHostSalesBatchMenu()
        }
    }

    /**
     * Non-null only while the dual-tab layout is attached.
     */
    private var dualTabPageListener: ViewPager.OnPageChangeListener? = null

    /**
     * Casts the page at position to the type the caller names; the index must exist in
     * fragmentList, which only the dual-tab mode fills.
     */
    private fun <T : BaseFragment> getFragment(position: Int): T =
        CastUtil.cast(fragmentList[position])

    companion object {
        // MODE_NONE is also the starting value of hostMode and lastAppliedMode, so a first resolve
        // to MODE_NONE causes no rebuild in onResume.
        private const val MODE_NONE = -1
        private const val MODE_SALES_ONLY = 0
        private const val MODE_DIST_ONLY = 1
        private const val MODE_SALES_AND_DIST = 2
        private const val MODE_PURCHASE_ONLY = 3
        // Page indexes in fragmentList, in the adapter's title list and in tab order.
        private const val POSITION_ORDER = 0
        private const val POSITION_DISTRIBUTION = 1
    }
}
