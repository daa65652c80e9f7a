/*
 * Shows a screen for editing a receipt print template, with either one page or a pair of sales and
 * purchase pages. initData reads the launch options from the intent, then initView sets the title
 * and picks a mode. For billType 33 it first fetches template ids from the server and only then
 * builds the pager and tabs. For any other billType it builds them at once. initViewPager must run
 * before initTab, because initTab reads dataTitle and the pager's adapter, and every page is a
 * BluetoothTemplateEditFragment configured only through its arguments bundle.
 */
package com.talderia.simple_order.print

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.base.HttpPSResponse
import com.talderia.core.viewpager.FragmentAdapter
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import io.reactivex.functions.Consumer

class BluetoothTemplateEditActivity : BaseActivity() {
    private var isAdd = false
    /**
     * Defaults to 1 when the intent has no value; 33 is the only value that switches the screen to
     * the two-page electronic receipt mode.
     */
    private var billType = 1
    private var type = 0
    private var managerId: String? = null
    private val fragments = ArrayList<BluetoothTemplateEditFragment>()
    private var fragmentAdapter: FragmentAdapter? = null
    /**
     * Tab titles for the adapter: two entries in mode 33 and null otherwise, so the non-null
     * assertions in initTab rely on initViewPager having run first.
     */
    private var dataTitle: ArrayList<String>? = null

    // 电子小票销售单id的值
    private var electronicBillManagerIdForSales: String? = null

    // 电子小票采购单id的值
    private var electronicBillManagerIdForPurchase: String? = null
    override fun getLayoutId() = R.layout.activity_print_code

    override fun initData() {
        super.initData()
        isAdd = intent.getBooleanExtra("isAdd", false)
        billType = intent.getIntExtra("billType", 1)
        type = intent.getIntExtra("type", 0)
        managerId = intent.getStringExtra("managerId")
    }

    override fun initView() {
        super.initView()
        val title = if (isAdd) "添加" else ""
        // For example, isAdd true with billType 33 gives "添加电子小票模板", and isAdd false leaves the
        // prefix empty.
        findViewById<TextView>(R.id.tv_title).text = if (billType == 33) "${title}电子小票模板" else "${title}打印小票模板"
        if (billType == 33) {
            getElectronicBillData()
        } else {
            initViewPager()
            initTab()
        }
    }

    //获取电子小票的值
    private fun getElectronicBillData() {
        showLoadingDialog()
        // The request is tied to scopeProvider through AutoDispose, so its callbacks stop once
        // that scope ends.
        rxManager.subscribe(
            MyRetrofit.create.getElectronicBillData().compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(Consumer<HttpPSResponse<*>> { t ->
                    (t.data as List<Map<String, Any>>?)?.forEach {
                        // billType arrives as a string and is parsed; entries with any other value
                        // or no billType are skipped, and if two entries share a type the later
                        // one wins.
                        when ((it["billType"] as String?)?.toInt()) {
                            33 -> {//销售单
                                electronicBillManagerIdForSales = it["id"] as String?
                            }
                            36 -> {//采购单
                                electronicBillManagerIdForPurchase = it["id"] as String?
                            }
                        }
                    }
                    // The pager is built only after the ids are stored, so each fragment's bundle
                    // carries them; on error only the dialog is hidden and no pages are created.
                    initViewPager()
                    initTab()
                    hideLoadingDialog()
                }, Consumer { t ->
                    ToastUtils.showToast(t.message)
                    hideLoadingDialog()
                })
        )

    }

    private fun initViewPager() {
        // Clearing first keeps a repeated call from stacking duplicate pages into the adapter.
        fragments.clear()
        if (billType == 33) {
            dataTitle = arrayListOf("销售单", "采购单")
            fragments.add(
                BluetoothTemplateEditFragment().also {
                    val bundle = Bundle()
                    bundle.putBoolean("isAdd", isAdd)
                    bundle.putInt("billType", billType)
                    bundle.putInt("type", type)
                    bundle.putString("managerId", electronicBillManagerIdForSales)
                    // Each page gets electronicBillType 1 for sales or 2 for purchase, along with
                    // the matching server id instead of the intent's managerId.
                    bundle.putInt("electronicBillType", 1)
                    it.arguments = bundle
                }
            )
            fragments.add(
                BluetoothTemplateEditFragment().also {
                    val bundle = Bundle()
                    bundle.putBoolean("isAdd", isAdd)
                    bundle.putInt("billType", billType)
                    bundle.putInt("type", type)
                    bundle.putString("managerId", electronicBillManagerIdForPurchase)
                    bundle.putInt("electronicBillType", 2)
                    it.arguments = bundle
                }
            )
        } else {
            // With no titles the adapter gets null, which matches the hidden tab strip in this
            // mode.
            dataTitle = null
            fragments.add(
                BluetoothTemplateEditFragment().also {
                    val bundle = Bundle()
                    bundle.putBoolean("isAdd", isAdd)
                    bundle.putInt("billType", billType)
                    bundle.putInt("type", type)
                    bundle.putString("managerId", managerId)
                    it.arguments = bundle
                }
            )
        }
        fragmentAdapter = FragmentAdapter(supportFragmentManager, fragments, dataTitle)
        findViewById<ViewPager>(R.id.view_pager).apply {
            //预加载
            offscreenPageLimit = 2
            adapter = fragmentAdapter
        }
    }

    private fun initTab() {
        if (billType == 33) {
            findViewById<TabLayout>(R.id.tab_layout).apply {
                addTab(newTab().setText(dataTitle!![0]))
                addTab(newTab().setText(dataTitle!![1]))
                // Links the tab strip to the same pager that initViewPager filled and starts on
                // the sales page.
                setupWithViewPager(this@BluetoothTemplateEditActivity.findViewById<ViewPager>(R.id.view_pager))
                this@BluetoothTemplateEditActivity.findViewById<ViewPager>(R.id.view_pager).currentItem = 0
                visibility = View.VISIBLE
            }
        } else {
            findViewById<TabLayout>(R.id.tab_layout).visibility = View.GONE
        }
    }
}
