/*
 * Lists role permission statistics, one row per RoleStatistics, with its name and a count line.
 */
package com.talderia.simple_order.role

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RoleStatistics

/*
* 角色权限统计 Adapter
*  */
class ItemRoleStatisticsAdapter : BaseQuickAdapter<RoleStatistics, BaseViewHolder>(R.layout.item_role_statistics) {
    override fun convert(holder: BaseViewHolder, bean: RoleStatistics) {
        val tvName=holder.getView<TextView>(R.id.tv_name)
        val tvNum=holder.getView<TextView>(R.id.tv_num)
        tvName.text=bean.name
        // Reads as obtained/total permissions, e.g. availableQuantity 3 and totalQuantity 10 give
        // "…3个/10个".
        tvNum.text="已取得权限${"/"}总权限：${bean.availableQuantity}个/${bean.totalQuantity}个"

    }
}
