/*
 * Binds each GiftRuleSettingBean row to item_account_send_rule, showing the text from dealText()
 * and, as hasNum decides, a running number.
 */
package com.talderia.core.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R
import com.talderia.core.data.GiftRuleSettingBean

/**
 * AccountSendRuleAdapter
 */
class AccountSendRuleAdapter : BaseQuickAdapter<GiftRuleSettingBean, BaseViewHolder>(R.layout.item_account_send_rule)  {

    var hasNum: Boolean = true

    override fun convert(holder: BaseViewHolder, item: GiftRuleSettingBean) {
        holder.setGone(R.id.tv_number,hasNum)//满xxx是否显示序号
        // Numbers start at one: the row at adapter position 0 shows "1".
        holder.setText(R.id.tv_number,"${holder.adapterPosition+1}")//满xxx序号
        holder.setText(R.id.tv_rule_value,item.dealText())//满xxx内容
    }

}
