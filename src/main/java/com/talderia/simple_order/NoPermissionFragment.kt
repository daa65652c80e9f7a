/*
 * Shows a placeholder screen whose one shortcut opens an order list activity. The fragment
 * remembers the last main tab position taken from SelectTabEvent, delivered on the main thread. It
 * re-checks the shortcut's visibility on each such event, on every resume and once at the end of
 * initView. The shortcut is shown only while that position is 0 and at least one of two permission
 * codes passes.
 */
package com.talderia.simple_order

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.peltafen.common.base.BaseFragment
import com.talderia.core.data.SelectTabEvent
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.order.SimplePlaceOrderListActivity
import com.talderia.simple_order.order.SimplePurchaseOrderListActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/main/NoPermissionFragment")
class NoPermissionFragment : BaseFragment() {

    /** 最近一次选中的主 Tab 位置，-1 表示尚未收到切换事件 */
    private var lastMainTabSelect: Int = -1

    override fun getLayoutId(): Int = R.layout.fragment_no_permission

    override fun onStartLoad() {}

    override fun initLazy() {}

    override fun onResume() {
        super.onResume()
        refreshOrderListShortcutVisibility()
    }

    override fun initView(view: View) {
        super.initView(view)
        initEventBus()
        view!!.findViewById<TextView>(R.id.tv_order_list).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tv_order_list).setOnClickListener {
            // The first permission code wins if both pass; if neither passes, the click does
            // nothing.
            if (MpsUtils.hasPermissionCheck("appOrder_200002")) {
                startActivity(Intent().setClass(mContext, SimplePlaceOrderListActivity::class.java))
            } else if (MpsUtils.hasPermissionCheck("appPurchase_600002")) {
                startActivity(Intent().setClass(mContext, SimplePurchaseOrderListActivity::class.java))
            }
        }
        refreshOrderListShortcutVisibility()
    }

    /**
     * 仅当当前主 Tab 位置为 0 且有任一订单列表权限时，才展示「查看订单」。
     */
    private fun refreshOrderListShortcutVisibility() {
        val isInQuickOrderTab = lastMainTabSelect == 0
        val hasAnyListPermission = MpsUtils.hasPermissionCheck("appOrder_200002") ||
                MpsUtils.hasPermissionCheck("appPurchase_600002")
        // For example, position 2 hides the shortcut even when both permissions pass.
        val show = isInQuickOrderTab && hasAnyListPermission
        view!!.findViewById<TextView>(R.id.tv_order_list).visibility =
            if (show) View.VISIBLE else View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectTabEvent(event: SelectTabEvent) {
        // A null position becomes -1, so the shortcut hides just as it does before any event
        // arrives.
        lastMainTabSelect = event.position ?: -1
        refreshOrderListShortcutVisibility()
    }


}
