/*
 * Lists RoleResourcesBean rows in item_config views held by HomeConfigHolder, and each row's
 * rendering is left to the holder's setData.
 */
package com.talderia.simple_order.role

import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RoleResourcesBean

class ConfigAdapter : BaseQuickAdapter<RoleResourcesBean, HomeConfigHolder>(R.layout.item_config) {
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): HomeConfigHolder =
            HomeConfigHolder(View.inflate(mContext, R.layout.item_config,null))

    override fun convert(helper: HomeConfigHolder, item: RoleResourcesBean) {
        helper.setData(item)
    }
}
