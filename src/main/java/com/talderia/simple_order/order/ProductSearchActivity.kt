/*
 * Hosts a two-tab product picker: a manual-selection page run by ProductSearchFragment and a scan
 * page run by ScanOrderFragment, both built from the intent extras. initData must run before
 * initView, because tabLayout reads personType, targetId, name, isScan and isAdd to build the
 * fragment arguments and pick the start page. The selected page lives in
 * Constants.PRODUCT_CHOSE_POSITION. It is loaded from KVUtils storage on start, updated on each
 * page change and written back in onDestroy, so the next visit reopens the last tab. Page changes
 * also swap the toolbar's right-hand actions, and every back press goes through closeCurrentPage.
 */
package com.talderia.simple_order.order

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.constants.Constants
import com.talderia.core.utils.MpsUtils
import com.talderia.core.viewpager.FragmentAdapter
import com.talderia.simple_order.R
import com.talderia.simple_order.my.SimpleGoodsAddActivity
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/order/ProductSearchActivity")
class ProductSearchActivity : BaseActivity() {
    private var fragmentAdapter: FragmentAdapter? = null
    private var targetId: String? = null
    private var isAdd = false
    private var isScan = false//扫码标识
    private var name: String? = null
    private var personType = 1
    /**
     * Holds the fragments in tab order, with index 0 for manual selection and index 1 for scan.
     * closeCurrentPage and the settings click index into this list by ViewPager position.
     */
    private val fragments: MutableList<Fragment> = ArrayList()

    override fun getLayoutId(): Int = R.layout.activity_product_search

    override fun initData() {
        super.initData()
        // Defaults to 0, the manual tab, when nothing has been stored; tabLayout can still
        // override it with the scan or add flags.
        Constants.PRODUCT_CHOSE_POSITION = KVUtils.get().getInt("PRODUCT_CHOSE_POSITION",0)//传递 0手动选款 1扫码
        personType = intent.getIntExtra("personType", 1)
        targetId = intent.getStringExtra("id")
        name = intent.getStringExtra("name")
        isScan = intent.getBooleanExtra("scan", false)
        isAdd = intent.getBooleanExtra("add", false)
    }

    override fun initTitle() {
        super.initTitle()
    }

    override fun initView() {
        super.initView()
        tabLayout()
        findViewById<ImageView>(R.id.tv_set).setOnClickListener {
            // The last entry is always the ScanOrderFragment added second in tabLayout, and this
            // icon is visible only on page 1.
            val scanOrderFragment = fragments.last() as ScanOrderFragment
            scanOrderFragment.showScanSetDialog()
        }
        findViewById<TextView>(R.id.tv_new_product).setOnClickListener {
            // Passes on the same personType and id this screen received, so the new product is
            // created for the same target.
            startActivity(
                Intent(this, SimpleGoodsAddActivity::class.java)
                    .putExtra("type", 0)
                    .putExtra("fromBillingNewProduct", true)
                    .putExtra("personType", personType)
                    .putExtra("id", targetId)
            )
        }
        // Sets the actions for whatever page tabLayout left selected. onPageSelected fires only
        // when the page changes, so a start on page 0 would otherwise never run updateRightAction.
        updateRightAction(findViewById<ViewPager>(R.id.view_pager).currentItem)
        findViewById<View>(R.id.back).setOnClickListener { closeCurrentPage() }
    }

    override fun onBackPressed() {
        closeCurrentPage()
    }

    private fun closeCurrentPage() {
        val currentFragment = fragments.getOrNull(findViewById<ViewPager>(R.id.view_pager).currentItem)
        // On the manual tab, the fragment's submitOnBack decides how the screen closes. On the
        // scan tab, or if getOrNull returns null for an out-of-range index, the activity finishes
        // directly.
        if (currentFragment is ProductSearchFragment) {
            currentFragment.submitOnBack()
        } else {
            finish()
        }
    }

    private fun canShowNewProduct(): Boolean {
        return MpsUtils.hasPermissionCheck("appGoods_100002")
    }

    /**
     * Page 1 shows only the settings icon. Any other page hides it and shows the new-product
     * button only when the appGoods_100002 permission check passes.
     */
    private fun updateRightAction(position: Int) {
        if (position == 1) {
            findViewById<ImageView>(R.id.tv_set).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_new_product).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.tv_set).visibility = View.GONE
            findViewById<TextView>(R.id.tv_new_product).visibility = if (canShowNewProduct()) View.VISIBLE else View.GONE
        }
    }

    fun tabLayout() {
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {
                UIUtils.updateTabView(tab, false)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                UIUtils.updateTabView(tab, true)
            }
        })
        val titles: MutableList<String> = ArrayList()
        titles.add("手动选款")//0
        findViewById<TabLayout>(R.id.tab_layout).addTab(findViewById<TabLayout>(R.id.tab_layout).newTab().setText(titles[0]))
        // This single bundle, carrying personType, id and name, is handed to both fragments.
        val productHandFragment = Bundle()
        productHandFragment.putInt("personType", personType)
        productHandFragment.putString("id", targetId)
        productHandFragment.putString("name", name)
        val productSearchFragment = ProductSearchFragment()
        productSearchFragment.arguments = productHandFragment
        fragments.add(productSearchFragment)
        titles.add("扫一扫")//1
        findViewById<TabLayout>(R.id.tab_layout).addTab(findViewById<TabLayout>(R.id.tab_layout).newTab().setText(titles[1]))
        val scanOrderFragment = ScanOrderFragment()
        scanOrderFragment.arguments = productHandFragment
        fragments.add(scanOrderFragment)
        fragmentAdapter = FragmentAdapter(supportFragmentManager, fragments, titles)
        // With two pages, a limit of 1 keeps both fragments alive while the user switches tabs.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 1
        findViewById<ViewPager>(R.id.view_pager).adapter = fragmentAdapter
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Records the page so that onDestroy can persist it.
                Constants.PRODUCT_CHOSE_POSITION = position
                updateRightAction(position)
            }
        })
        // The start page is chosen in order: the stored position, then the scan flag forcing 1,
        // then the add flag forcing 0. For example, with both flags set the page ends at 0. Each
        // change fires onPageSelected above, which updates the stored position and the actions.
        findViewById<ViewPager>(R.id.view_pager).currentItem = Constants.PRODUCT_CHOSE_POSITION
        if (isScan) findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        if (isAdd) findViewById<ViewPager>(R.id.view_pager).currentItem = 0
    }

    override fun onDestroy() {
        // Clears the order products held for merging, then saves the last tab position before the
        // activity is torn down.
        OrderProductMergeUtil.clearCurrentOrderProductsForMerge()
        KVUtils.get().putInt("PRODUCT_CHOSE_POSITION",Constants.PRODUCT_CHOSE_POSITION)
        super.onDestroy()
    }

}
