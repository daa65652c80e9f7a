/*
 * Hosts a SimpleOrderListFragment (type "0", personType 2) and drives its operate modes from the
 * title bar. The right title view is wired only after the fragment reports its view created. A tap
 * on it exits the current operation, or opens the batch overlay when no operation is running. The
 * overlay's export and print entries pass mode 1 or 2 to the fragment, and print is shown only
 * with the matching permission.
 */
package com.talderia.simple_order.order

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.peltafen.common.base.BaseActivity
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

class SimplePurchaseOrderListActivity : BaseActivity() {
    private lateinit var fragment: SimpleOrderListFragment

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_purchase_order_list
    }

    override fun initView() {
        super.initView()
        initFragment()
        initBatchOverlay()
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "历史单据"
    }

    private fun initFragment() {
        val fragment = SimpleOrderListFragment()
        val bundle = Bundle()
        bundle.putString("type", "0")
        bundle.putInt("personType", 2)
        fragment.arguments = bundle
        // Assigns the lateinit field before the transaction and before any overlay listener can
        // read it.
        this.fragment = fragment
        fragment.setOnFragmentViewCreated {
            val tvExport = findViewById<TextView>(R.id.tv_right)
            if (tvExport != null) {
                SimpleOrderListFragment.updateExportActionView(tvExport, false, 2)
                tvExport.visibility = View.VISIBLE
                tvExport.setOnClickListener {
                    // While operating, the tap passes 0; otherwise it only opens the overlay.
                    if (fragment.isOperating()) {
                        fragment.switchOperateType(tvExport, 0)
                    } else {
                        findViewById<FrameLayout>(R.id.fl_purchase_batch).visibility = View.VISIBLE
                    }
                }
            }
        }
        // commitNow attaches the fragment synchronously rather than at some later point.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameLayout, this.fragment)
            .commitNowAllowingStateLoss()
    }

    private fun initBatchOverlay() {
        // A tap on the overlay background dismisses it without choosing a mode.
        findViewById<FrameLayout>(R.id.fl_purchase_batch).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_purchase_batch).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_purchase_batch_export).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_purchase_batch).visibility = View.GONE
            // Skips the switch until the fragment's view exists, because switchOperateType works
            // on tv_right after creation.
            if (fragment.isFragmentViewCreated()) {
                fragment.switchOperateType(
                    findViewById<TextView>(R.id.tv_right),
                    1
                )
            }
        }
        findViewById<TextView>(R.id.tv_purchase_batch_print).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_purchase_batch).visibility = View.GONE
            if (fragment.isFragmentViewCreated()) {
                fragment.switchOperateType(
                    findViewById<TextView>(R.id.tv_right),
                    2
                )
            }
        }
        // Hides both the print entry and its divider, so export stands alone when the permission
        // is missing.
        val visibility = if (MpsUtils.hasPermissionCheck("appPurchase_600007")) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_purchase_batch_print).visibility = visibility
        findViewById<View>(R.id.v_purchase_batch_divider).visibility = visibility
    }
}
