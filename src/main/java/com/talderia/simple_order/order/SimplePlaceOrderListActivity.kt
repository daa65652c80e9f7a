/*
 * Hosts the simple order lists in one of three layouts chosen from permission and config checks.
 * Both lists sit in a non-swiping ViewPager under tabs, or the sales list or the distribution list
 * is shown alone in fl_fragment. The tv_right button toggles batch work: while a fragment is
 * operating it sends 0 to switchOperateType, otherwise it opens the sales or distribution batch
 * menu overlay. Menu items close the overlay and pass their own operate type to the fragment.
 * Fragment lookups go by index into fragmentList, so they rely on the order initFragment builds
 * for the current mode.
 */
package com.talderia.simple_order.order

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.base.BaseFragment
import com.talderia.core.utils.CastUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.core.view.NoScrollViewPager
import com.talderia.core.viewpager.FragmentAdapter
import com.talderia.simple_order.R

private const val POSITION_DISTRIBUTION = 1

private const val POSITION_ORDER = 0

/**
 * 极简下单 列表页面
 */
class SimplePlaceOrderListActivity : BaseActivity() {

    private val fragmentList = ArrayList<BaseFragment>()
    private lateinit var tvTitle: TextView
    private lateinit var ivBack: ImageView
    private lateinit var tlTabs: TabLayout
    private lateinit var vpContent: NoScrollViewPager
    private lateinit var flFragment: FrameLayout
    private lateinit var tvRight: TextView
    private var curPosition = 0
    private lateinit var fragmentAdapter: FragmentAdapter
    private lateinit var listMode: PlaceOrderListMode

    override fun getLayoutId() = R.layout.activity_simple_place_order_list

    override fun initView() {
        super.initView()
        // The mode must be known first, because view visibility, fragment setup and menu entries
        // all depend on it.
        listMode = resolvePlaceOrderListMode()
        ivBack = findViewById(R.id.iv_back)
        tvRight = findViewById(R.id.tv_right)
        tlTabs = findViewById(R.id.tl_tabs)
        tvTitle = findViewById(R.id.tv_title)///标题
        vpContent = findViewById(R.id.vp_content)///页面内容
        flFragment = findViewById(R.id.fl_fragment)///页面内容

        // The tab mode uses the ViewPager; the two single modes put one fragment into fl_fragment
        // and show a fixed title instead of tabs.
        when (listMode) {
            PlaceOrderListMode.SALES_AND_DISTRIBUTION_TABS -> {
                tlTabs.visibility = View.VISIBLE
                tvTitle.visibility = View.GONE
                vpContent.visibility = View.VISIBLE
                flFragment.visibility = View.GONE
            }
            PlaceOrderListMode.DISTRIBUTION_ONLY -> {
                tlTabs.visibility = View.GONE
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = "配货单"
                vpContent.visibility = View.GONE
                flFragment.visibility = View.VISIBLE
            }
            PlaceOrderListMode.SALES_HISTORY_ONLY -> {
                tlTabs.visibility = View.GONE
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = "历史单据"
                vpContent.visibility = View.GONE
                flFragment.visibility = View.VISIBLE
            }
        }

        // initRightOperate sets the default sales label on tv_right; initFragment then relabels it
        // where the mode needs it.
        initRightOperate()
        initFragment()
        initListener()
    }

    private fun resolvePlaceOrderListMode(): PlaceOrderListMode {
        // With both checks passing the tabs are shown, and with distribution alone the
        // distribution list. With sales alone, or with neither, the sales list is shown.
        val hasSalesPermission = MpsUtils.hasPermissionCheck("appOrder_200002")
        val hasDistributionPermission =
            MpsUtils.hasPermissionCheck("appOrder_200011") &&
                MpsUtils.hasConfigCheck("simple_distribution_mode")
        return when {
            hasSalesPermission && hasDistributionPermission ->
                PlaceOrderListMode.SALES_AND_DISTRIBUTION_TABS
            !hasSalesPermission && hasDistributionPermission ->
                PlaceOrderListMode.DISTRIBUTION_ONLY
            else -> PlaceOrderListMode.SALES_HISTORY_ONLY
        }
    }

    /**
     * 初始化fragment
     */
    private fun initFragment() {
        when (listMode) {
            PlaceOrderListMode.SALES_AND_DISTRIBUTION_TABS -> {
                initViewPager()
                initTab()
            }
            PlaceOrderListMode.DISTRIBUTION_ONLY -> {
                // The single fragment sits at index 0, which getFragment, cancelOperate and
                // distributionFragmentForBatch expect in this mode.
                curPosition = 0
                fragmentList.clear()
                val distributionFragment = SimpleDistributionListFragment()
                distributionFragment.arguments = Bundle()
                fragmentList.add(distributionFragment)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_fragment, distributionFragment)
                    .commitNowAllowingStateLoss()
                // The label starts in the non-operating state.
                SimpleDistributionListFragment.updateOperateActionView(tvRight, false)
                tvRight.visibility = View.VISIBLE
            }
            PlaceOrderListMode.SALES_HISTORY_ONLY -> {
                curPosition = 0
                // The sales list gets type "0" and personType 1 as arguments, the same as in the
                // tab mode.
                val fragment = SimpleOrderListFragment()
                val bundle = Bundle()
                bundle.putString("type", "0")
                bundle.putInt("personType", 1)
                fragment.arguments = bundle
                fragmentList.clear()
                fragmentList.add(fragment)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_fragment, fragment)
                    .commitNowAllowingStateLoss()
                SimpleOrderListFragment.updateExportActionView(
                    tvRight,
                    false,
                    1,
                )
                tvRight.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 初始化监听
     */
    private fun initListener() {
        ivBack.setOnClickListener {
            finish()
        }
    }

    /**
     * 初始化viewpager
     */
    private fun initViewPager() {
        // Index 0 holds sales and index 1 distribution. getFragment, the batch lookups and
        // cancelOperate all rely on this order.
        fragmentList.clear()
        ////销售单
        val orderListFragment = SimpleOrderListFragment()
        val bundle = Bundle()
        bundle.putString("type", "0")
        bundle.putInt("personType", 1)
        orderListFragment.arguments = bundle
        fragmentList.add(orderListFragment)

        ////配货单
        val distributionFragment = SimpleDistributionListFragment()
        distributionFragment.arguments = Bundle()
        fragmentList.add(distributionFragment)
        ///监听切换
        vpContent.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Switching pages closes both menus, then relabels tv_right from the new
                // fragment's operating state. This happens only if the fragment implements
                // OperateStatusListener.
                findViewById<FrameLayout>(R.id.fl_distribution_batch).visibility = View.GONE
                findViewById<FrameLayout>(R.id.fl_sales_batch).visibility = View.GONE
                val getFragment = fragmentList[position]
                curPosition = position
                if (getFragment is OperateStatusListener) {
                    if (curPosition == 0) {
                        SimpleOrderListFragment.updateExportActionView(
                            tvRight,
                            getFragment.isOperating(),
                            1,
                        )
                    } else if (curPosition == 1) {
                        SimpleDistributionListFragment.updateOperateActionView(
                            tvRight,
                            getFragment.isOperating()
                        )
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        fragmentAdapter = FragmentAdapter(
            supportFragmentManager,
            fragmentList,
            arrayListOf("销售单", "配货单")
        )
        // With two pages, a limit of 1 keeps both fragments alive while the other is shown.
        vpContent.offscreenPageLimit = 1
        // Swiping is off, so pages change only through the tabs wired up in initTab.
        vpContent.setCanScroll(false)//禁止左右滑动
        vpContent.adapter = fragmentAdapter
        curPosition = 0
        vpContent.currentItem = curPosition
        syncRightActionLabelForDualTab()
        tvRight.visibility = View.VISIBLE
    }

    private fun syncRightActionLabelForDualTab() {
        val fragment = fragmentList.getOrNull(curPosition)
        if (fragment is OperateStatusListener) {
            if (curPosition == 0) {
                SimpleOrderListFragment.updateExportActionView(
                    tvRight,
                    fragment.isOperating(),
                    1,
                )
            } else if (curPosition == 1) {
                SimpleDistributionListFragment.updateOperateActionView(
                    tvRight,
                    fragment.isOperating()
                )
            }
        }
    }

    private fun initRightOperate() {
        // Tapping the dimmed overlay closes the menu without an action.
        findViewById<FrameLayout>(R.id.fl_distribution_batch).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_distribution_batch).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_batch_warehouse_out).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_distribution_batch).visibility = View.GONE
            val f = distributionFragmentForBatch()
            // The fragment is called only once its view exists, so an early tap does nothing.
            if (f?.isFragmentViewCreated() == true) {
                f.switchOperateType(tvRight, 1)
            }
        }
        findViewById<TextView>(R.id.tv_batch_distribution).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_distribution_batch).visibility = View.GONE
            val f = distributionFragmentForBatch()
            if (f?.isFragmentViewCreated() == true) {
                f.switchOperateType(tvRight, 2)
            }
        }
        findViewById<TextView>(R.id.tv_menu_batch_print).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_distribution_batch).visibility = View.GONE
            val f = distributionFragmentForBatch()
            if (f?.isFragmentViewCreated() == true) {
                f.switchOperateType(tvRight, 3)
            }
        }

        findViewById<FrameLayout>(R.id.fl_sales_batch).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_sales_batch).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_sales_batch_export).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_sales_batch).visibility = View.GONE
            val f = salesFragmentForBatch()
            if (f?.isFragmentViewCreated() == true) {
                f.switchOperateType(tvRight, 1)
            }
        }
        findViewById<TextView>(R.id.tv_sales_batch_print).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_sales_batch).visibility = View.GONE
            val f = salesFragmentForBatch()
            if (f?.isFragmentViewCreated() == true) {
                f.switchOperateType(tvRight, 2)
            }
        }
        // Sales batch print is shown only with its own permission check.
        refreshSalesBatchPrintMenuVisibility()

        // Warehouse-out and batch print are hidden in the sales-only mode or without their
        // permission, and each divider follows its item.
        val showWarehouseOut =
            MpsUtils.hasPermissionCheck("appOrder_200013") &&
                    listMode != PlaceOrderListMode.SALES_HISTORY_ONLY
        findViewById<TextView>(R.id.tv_batch_warehouse_out).visibility =
            if (showWarehouseOut) View.VISIBLE else View.GONE
        findViewById<View>(R.id.v_distribution_batch_divider).visibility =
            if (showWarehouseOut) View.VISIBLE else View.GONE

        val showBatchPrint =
            MpsUtils.hasPermissionCheck("appOrder_200012") &&
                    listMode != PlaceOrderListMode.SALES_HISTORY_ONLY
        findViewById<TextView>(R.id.tv_menu_batch_print).visibility =
            if (showBatchPrint) View.VISIBLE else View.GONE
        findViewById<View>(R.id.v_distribution_batch_print_divider).visibility =
            if (showBatchPrint) View.VISIBLE else View.GONE

        // This default sales label applies until initFragment or a page change replaces it.
        SimpleOrderListFragment.updateExportActionView(tvRight, false, 1)
        tvRight.visibility = View.VISIBLE

        tvRight.setOnClickListener {
            when (listMode) {
                PlaceOrderListMode.SALES_AND_DISTRIBUTION_TABS -> {
                    if (curPosition == 0) {
                        val salesFg = getFragment<SimpleOrderListFragment>(0)
                        if (!salesFg.isFragmentViewCreated()) {
                            return@setOnClickListener
                        }
                        // Tapping while operating sends 0 to the fragment. Otherwise the sales
                        // menu opens and the distribution menu is closed so only one overlay
                        // shows.
                        if (salesFg.isOperating()) {
                            salesFg.switchOperateType(
                                tvRight,
                                0,
                            )
                        } else {
                            findViewById<FrameLayout>(R.id.fl_distribution_batch).visibility = View.GONE
                            findViewById<FrameLayout>(R.id.fl_sales_batch).visibility = View.VISIBLE
                        }
                    } else if (curPosition == 1) {
                        val distributionFg = getFragment<SimpleDistributionListFragment>(1)
                        // A tap before the distribution fragment's view exists does nothing.
                        if (distributionFg.isFragmentViewCreated()) {
                            if (distributionFg.isOperating()) {
                                distributionFg.switchOperateType(
                                    tvRight,
                                    0
                                )
                            } else {
                                findViewById<FrameLayout>(R.id.fl_sales_batch).visibility = View.GONE
                                findViewById<FrameLayout>(R.id.fl_distribution_batch).visibility =
                                    View.VISIBLE
                            }
                        }
                    }
                }
                PlaceOrderListMode.DISTRIBUTION_ONLY -> {
                    val distributionFg = getFragment<SimpleDistributionListFragment>(0)
                    if (!distributionFg.isFragmentViewCreated()) {
                        return@setOnClickListener
                    }
                    if (distributionFg.isOperating()) {
                        distributionFg.switchOperateType(
                            tvRight,
                            0
                        )
                    } else {
                        // In this mode only the distribution menu exists, so nothing else needs
                        // closing.
                        findViewById<FrameLayout>(R.id.fl_distribution_batch).visibility = View.VISIBLE
                    }
                }
                PlaceOrderListMode.SALES_HISTORY_ONLY -> {
                    val salesFg = getFragment<SimpleOrderListFragment>(0)
                    if (!salesFg.isFragmentViewCreated()) {
                        return@setOnClickListener
                    }
                    if (salesFg.isOperating()) {
                        salesFg.switchOperateType(tvRight, 0)
                    } else {
                        findViewById<FrameLayout>(R.id.fl_sales_batch).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Only the print entry and its divider depend on this permission; the export entry always
     * stays visible.
     */
    private fun refreshSalesBatchPrintMenuVisibility() {
        val vis = if (
            MpsUtils.hasPermissionCheck("appOrder_200007")
        ) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_sales_batch_print).visibility = vis
        findViewById<View>(R.id.v_sales_batch_divider).visibility = vis
    }

    /**
     * Returns null in the mode without a sales list, so sales menu taps then do nothing.
     */
    private fun salesFragmentForBatch(): SimpleOrderListFragment? =
        when (listMode) {
            PlaceOrderListMode.SALES_AND_DISTRIBUTION_TABS ->
                fragmentList.getOrNull(0) as? SimpleOrderListFragment
            PlaceOrderListMode.SALES_HISTORY_ONLY ->
                fragmentList.getOrNull(0) as? SimpleOrderListFragment
            PlaceOrderListMode.DISTRIBUTION_ONLY -> null
        }

    /**
     * Returns null in the sales-only mode, so the distribution menu items do nothing there.
     */
    private fun distributionFragmentForBatch(): SimpleDistributionListFragment? =
        when (listMode) {
            PlaceOrderListMode.SALES_AND_DISTRIBUTION_TABS ->
                fragmentList.getOrNull(1) as? SimpleDistributionListFragment
            PlaceOrderListMode.DISTRIBUTION_ONLY ->
                fragmentList.getOrNull(0) as? SimpleDistributionListFragment
            PlaceOrderListMode.SALES_HISTORY_ONLY -> null
        }

    /**
     * 初始化tab
     */
    private fun initTab() {
        // The tab callbacks are empty; page changes are handled by the ViewPager listener, because
        // setupWithViewPager links tabs and pages.
        tlTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        tlTabs.setupWithViewPager(vpContent)
    }

    /**
     * position must fit the layout built for listMode; fragmentList[position] throws
     * IndexOutOfBoundsException when the list is shorter.
     */
    private fun <T : BaseFragment> getFragment(position: Int): T {
        return CastUtil.cast(fragmentList[position])
    }

    /**
     * A null position means the current tab. Positions other than 0 and 1 are ignored in the tab
     * mode, and a fragment changes only when its view exists and it is operating.
     */
    fun cancelOperate(position: Int? = null) {
        when (listMode) {
            PlaceOrderListMode.SALES_AND_DISTRIBUTION_TABS -> {
                val pos = position ?: curPosition
                when (pos) {
                    0 -> {
                        val orderFragment = getFragment<SimpleOrderListFragment>(0)
                        if (orderFragment.isFragmentViewCreated() && orderFragment.isOperating()) {
                            orderFragment.switchOperateType(
                                tvRight,
                                0
                            )
                        }
                    }
                    1 -> {
                        val distributionFragment = getFragment<SimpleDistributionListFragment>(1)
                        if (distributionFragment.isFragmentViewCreated() && distributionFragment.isOperating()) {
                            distributionFragment.switchOperateType(
                                tvRight,
                                0
                            )
                        }
                    }
                }
            }
            PlaceOrderListMode.DISTRIBUTION_ONLY -> {
                val distributionFragment = getFragment<SimpleDistributionListFragment>(0)
                if (distributionFragment.isFragmentViewCreated() && distributionFragment.isOperating()) {
                    distributionFragment.switchOperateType(
                        tvRight,
                        0
                    )
                }
            }
            PlaceOrderListMode.SALES_HISTORY_ONLY -> {
                val orderFragment = getFragment<SimpleOrderListFragment>(0)
                if (orderFragment.isFragmentViewCreated() && orderFragment.isOperating()) {
                    orderFragment.switchOperateType(
                        tvRight,
                        0
                    )
                }
            }
        }
    }
}
