/*
 * Binds each system parameter to a list row showing its name, description, last editor and
 * modification time. Placeholder text is used when the editor or the time is null or empty.
 */
package com.talderia.simple_order.systemparams

import android.text.TextUtils
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SystemParamsBean

class SystemParamsAdapter() : BaseQuickAdapter<SystemParamsBean, BaseViewHolder>(
    R.layout.item_system_params
) {

    override fun convert(holder: BaseViewHolder, bean: SystemParamsBean) {
        val tv_title: TextView = holder.getView(R.id.tv_title)
        val tv_desc: TextView = holder.getView(R.id.tv_desc)
        val tv_person: TextView = holder.getView(R.id.tv_person)
        val tv_time: TextView = holder.getView(R.id.tv_time)

        // Only the multi_bluetooth entry gets a suffix, chosen by whether MpsUtils.hasConfigCheck
        // passes for that same key.
        tv_title.text = if (TextUtils.equals("multi_bluetooth", bean.skey)) {
            bean.sname + if (MpsUtils.hasConfigCheck("multi_bluetooth")) " (启用)" else " (未启用)"
        } else {
            bean.sname
        }
        tv_desc.text = bean.sdescribe

        if (TextUtils.isEmpty(bean.editor)) {
            tv_person.text = "最后操作人：无"
        } else {
            tv_person.text = "最后操作人：${bean.editor}"
        }

        if (TextUtils.isEmpty(bean.gmtModified)) {
            tv_time.text = "操作时间：无"
        } else {
            tv_time.text = "操作时间：${bean.gmtModified}"
        }

    }

}
