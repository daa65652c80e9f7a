/*
 * Binds a selectable row for an unexpired paid account: a checked or unchecked icon from
 * isSelected, the name and the remaining days.
 */
package com.talderia.simple_order.my.dialog

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.simple_order.R
import com.talderia.simple_order.my.entity.UnexpiredPaidAccountEntity

/**
 * 未过期的付费账号 adapter
 */
internal class UnexpiredPaidAccountAdapter :
    BaseQuickAdapter<UnexpiredPaidAccountEntity, BaseViewHolder>(R.layout.item_unexpired_paid_account) {
    override fun convert(holder: BaseViewHolder, item: UnexpiredPaidAccountEntity?) {
        // A null item or a null isSelected shows the unchecked icon.
        if (item?.isSelected == true) {
            holder.setImageResource(R.id.iv_account_checked, R.mipmap.ic_checked_blue)
        } else {
            holder.setImageResource(R.id.iv_account_checked, R.mipmap.ic_unchecked_blue)
        }
        holder.setText(R.id.tv_account_name, item?.realName ?: "")
        // A null remainingDays still renders the prefix and suffix, giving 剩天.
        holder.setText(R.id.tv_remain_days, "剩${item?.remainingDays ?: ""}天")
    }
}
