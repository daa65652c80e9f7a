/*
 * Shows each store's name in a rounded box, with a different text color and border drawable for
 * checked stores.
 */
package com.talderia.core.adapter

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R
import com.talderia.core.data.CustBean

class StoreListAdapter : BaseQuickAdapter<CustBean, BaseViewHolder>(R.layout.item_store){
    override fun convert(helper: BaseViewHolder, item: CustBean) {
        val tvName: TextView = helper.getView(R.id.tv_name)
        helper.setText(R.id.tv_name,item.name)

        // isChecked is compared with true, so null counts as unchecked; both branches set color
        // and background, so a recycled view never keeps an old highlight.
        if (item.isChecked==true){
            tvName.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
            tvName.setBackgroundResource(R.drawable.shape_5radius_white_stoke_blue)
        }else{
            tvName.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333))
            tvName.setBackgroundResource(R.drawable.shape_5radius_white_stoke_ddd)
        }
    }
}
