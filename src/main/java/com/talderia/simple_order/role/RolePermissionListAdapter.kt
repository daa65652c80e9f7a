/*
 * Binds each role bean into a card showing its name, a toggle label picked from its status, and a
 * nested list of statistics. The adapter creates its own holders and gives each row full-width
 * layout parameters on every bind. It then passes the bean to the holder, whose refreshView fills
 * the views and builds a new child adapter for that role's statistics.
 */
package com.talderia.simple_order.role

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.peltafen.common.base.BaseHolder
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RolePermissionBean
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_role_permission_list.*

class RolePermissionListAdapter : BaseQuickAdapter<RolePermissionBean, RolePermissionListAdapter.RoleListHolder>(R.layout
    .item_role_permission_list) {
    override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): RoleListHolder {
        // Inflating with a null parent leaves the root view without layout parameters, so convert
        // has to assign them.
        val view = View.inflate(mContext, R.layout.item_role_permission_list, null)
        return RoleListHolder(view)
    }

    override fun convert(helper: RoleListHolder?, item: RolePermissionBean?) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        helper?.itemView?.layoutParams = LinearLayout.LayoutParams(-1, -2)
        helper?.setData(item)
    }

    @ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
    class RoleListHolder(override val containerView: View) : BaseHolder<RolePermissionBean>(containerView),
        LayoutContainer {
        override fun refreshView(data: RolePermissionBean?) {
            super.refreshView(data)
            addOnClickListener(R.id.tv_enable)
            addOnClickListener(R.id.tv_delete)
            addOnClickListener(R.id.tv_modify)
            recyclerview.layoutManager = LinearLayoutManager(mContext)
            val adapter = ItemRoleStatisticsAdapter()
            recyclerview.adapter = adapter

            data?.run {
                tv_name.text = roleName
                // Status 1 shows 禁用 and any other value shows 启用, so the label names the action
                // opposite to the current state.
                tv_enable.text = if (roleStatus == 1) "禁用" else "启用"
                adapter.setNewData(statistics)
            }
        }
    }
}
