/*
 * Draws one RoleResourcesBean as a tag: its name in tv_name, plus a checked or unchecked
 * background and text colour chosen from the bean's selected flag. The holder exposes its
 * constructor view as containerView, so the layout-container view cache uses a sparse array keyed
 * on that view.
 */
package com.talderia.simple_order.role

import android.view.View
import android.widget.TextView

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseHolder
import com.peltafen.utils.utils.UIUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RoleResourcesBean

import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class ItemConfigHolder(private val view: View) : BaseHolder<RoleResourcesBean>(view),
    LayoutContainer {
    override val containerView: View
        get() = view

    override fun refreshView(data: RoleResourcesBean) {
        super.refreshView(data)
        containerView.run {
            findViewById<TextView>(R.id.tv_name).setText(data.name)
            // A null selected flag counts as unselected.
            if(data.selected==true){
                // Both branches set the colour and the background, so a reused holder never keeps
                // the look of the previous item.
                findViewById<TextView>(R.id.tv_name).setTextColor(UIUtils.getColor(
                    GlobalApplication.getContext(),R.color.color_7468F2))
                findViewById<TextView>(R.id.tv_name).setBackgroundResource(R.drawable.shape_homeconfig_checked)
            }else{
                findViewById<TextView>(R.id.tv_name).setBackgroundResource(R.drawable.shape_homeconfig_unchecked)
                findViewById<TextView>(R.id.tv_name).setTextColor(UIUtils.getColor(
                    GlobalApplication.getContext(),R.color.color_333333))
            }
        }
    }
}
