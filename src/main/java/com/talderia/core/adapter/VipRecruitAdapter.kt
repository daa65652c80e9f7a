/*
 * Binds each CustomTypeBean to a spinner text row showing its name; the adapter starts with a null
 * list, and every row gets the same setGone call.
 */
package com.talderia.core.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R
import com.talderia.core.data.CustomTypeBean

class VipRecruitAdapter() : BaseQuickAdapter<CustomTypeBean, BaseViewHolder>(R.layout.item_spinner_text,null){
    override fun convert(holder: BaseViewHolder, item: CustomTypeBean) {

        holder.setText(R.id.text1,item.name)
        holder.setGone(R.id.view,true)
    }
}
