/*
 * Shows resource beans as tags in item_role_tag views, with ItemConfigHolder drawing each tag's
 * selected state.
 */
package com.talderia.simple_order.role

import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RoleResourcesBean

class ItemConfigAdapter(data:List<RoleResourcesBean>?)
    : BaseQuickAdapter<RoleResourcesBean, ItemConfigHolder>(R.layout.item_role_tag,data) {
    override fun convert(helper: ItemConfigHolder, item: RoleResourcesBean) {
        // Only the "sensitive_tenant_price" item, and only while the "price_group_by_store" config
        // check is off, gets setGone(false), which hides its name; every other item gets true.
        if("sensitive_tenant_price"==item.code&&!MpsUtils.hasConfigCheck("price_group_by_store")){
            helper.setGone(R.id.tv_name,false)
        }else{
            helper.setGone(R.id.tv_name,true)
        }
        helper.setData(item)
    }

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int) =
            ItemConfigHolder(View.inflate(mContext, R.layout.item_role_tag, null))

}
