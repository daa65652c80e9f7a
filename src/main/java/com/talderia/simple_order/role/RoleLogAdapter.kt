/*
 * Lists role operation log entries, each row showing operationTime in tv_time and content in
 * tv_name.
 */
package com.talderia.simple_order.role

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RoleLogBean

/*
* 角色操作日志
*  */
class RoleLogAdapter : BaseQuickAdapter<RoleLogBean, BaseViewHolder>(R.layout.item_role_log) {
    override fun convert(helper: BaseViewHolder, bean: RoleLogBean) {
        helper.getView<TextView>(R.id.tv_time).text=bean.operationTime
        helper.getView<TextView>(R.id.tv_name).text=bean.content
    }
}
