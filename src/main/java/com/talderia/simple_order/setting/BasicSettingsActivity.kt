/*
 * A hub screen for basic settings that shows or hides entry rows by the user's permissions and
 * role, then opens the matching settings screen when a row is tapped. initData decides which rows
 * are visible and initView wires the clicks. A single onClick branches on the view id to start the
 * destination activity, passing no extras.
 */
package com.talderia.simple_order.setting

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.more.initdata.InitDataActivity
import com.talderia.simple_order.role.RoleManagerActivity
import com.talderia.simple_order.setting.expenses.ExpensesSetActivity
import com.talderia.simple_order.setting.settleconfig.SettleConfigActivity

/**
 * The activity is its own click listener, so every row shares one onClick.
 */
class BasicSettingsActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_basic_settings
    }

    override fun initData() {
        super.initData()
        // Each checked row follows one permission code. The settle way, order type and animation
        // rows have no check here, so they keep whatever visibility the layout gives them.
        if(MpsUtils.hasPermissionCheck("appDispose_500002")) {
            findViewById<LinearLayout>(R.id.ll_role_manager).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_role_manager).visibility = View.GONE
        }

        if (MpsUtils.hasPermissionCheck("appDispose_500005")) {
            findViewById<LinearLayout>(R.id.ll_payment_type).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_payment_type).visibility = View.GONE
        }

        // 开单联想权限（复用支付方式权限，即 appDispose_500005）
        if (MpsUtils.hasPermissionCheck("appDispose_500005")) {
            findViewById<LinearLayout>(R.id.ll_association_setting).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_association_setting).visibility = View.GONE
        }

        // The initial data section, both its title and its row, is shown only to a super employee.
        if (MUserManager.isSuperEmployee()) {
            findViewById<TextView>(R.id.tv_initial_title).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_initial_setting).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_initial_title).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_initial_setting).visibility = View.GONE
        }
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "基础设置"
    }

    override fun initView() {
        super.initView()
        initListener()
    }

    private fun initListener() {
        // Every row gets the listener even when hidden, but a row set to GONE receives no taps. So
        // the visibility checks in initData also decide which screens can be opened.
        findViewById<LinearLayout>(R.id.ll_role_manager).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_settle_way).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_payment_type).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_order_type).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_order_animation).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.ll_association_setting).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.ll_initial_setting).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view or an id not listed here falls through and does nothing.
        when (v?.id) {
            R.id.ll_role_manager -> {
                startActivity(Intent().setClass(mContext, RoleManagerActivity::class.java))
            }
            R.id.ll_settle_way -> {
                startActivity(Intent().setClass(mContext, SettleConfigActivity::class.java))
            }
            R.id.ll_payment_type -> {
                startActivity(Intent(mContext, ExpensesSetActivity::class.java))
            }
            R.id.ll_order_type -> {
                startActivity(Intent(mContext, OrderConfigActivity::class.java))
            }
            R.id.ll_order_animation -> {
                startActivity(Intent(mContext, OrderAnimationConfigActivity::class.java))
            }
            R.id.ll_association_setting -> {
                startActivity(Intent(mContext, AssociationConfigActivity::class.java))
            }
            R.id.ll_initial_setting -> {
                startActivity(Intent(mContext, InitDataActivity::class.java))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    var isSysBack = false

}
