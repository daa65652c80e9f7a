/*
 * Binds each staff row: the phone with a fallback label, status flags for authorised-login, admin
 * and paid accounts, and a remaining-days label whose text and colour depend on the paid, expired
 * and test-build state. The name is set last. Its maximum width comes from the widths of the views
 * already filled in for that row, so the flag and label state must be set before
 * computeNameMaxSpace runs.
 */
package com.talderia.simple_order.my

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.constants.Constants
import com.talderia.core.utils.ResourceUtil
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.R
import com.talderia.simple_order.data.StaffBean

class SimpleStaffManageAdapter : BaseQuickAdapter<StaffBean, BaseViewHolder>(
    R.layout.item_simple_staff_manage
) {
    override fun convert(holder: BaseViewHolder, item: StaffBean) {
        holder.setText(
            R.id.tv_phone, if (!item.phone.isNullOrEmpty()) {
                item.phone
            } else {
                "未设置"
            }
        )

        // 授权登录
        holder.setGone(R.id.iv_authorized_account_flag, false)
        // 管理员账号
        holder.setGone(R.id.iv_super_admin_account_flag, false)
        // Only accounts with authorised login get a flag, and a super employee gets the admin flag
        // instead of the authorised one, never both.
        if (item.isAuthLogin == true) {
            if (item.superEmployee == true) {
                holder.setGone(R.id.iv_super_admin_account_flag, true)
            } else {
                holder.setGone(R.id.iv_authorized_account_flag, true)
            }
        }

        // 测试包的倒计时不显示
        var isDonateDaysOrIsTest = Constants.retainDays?.isTest == 1
        if (item.isPaid == true) {
            // 付费账号
            if (!isDonateDaysOrIsTest) {
                if (item.isExpired == true) {
                    holder.setText(R.id.tv_remain_days, "已到期")
                    holder.setTextColor(R.id.tv_remain_days, Color.parseColor("#FFFE3D43"))
                } else {
                    holder.setText(
                        R.id.tv_remain_days,
                        if (item.remainingDay != null) "剩${item.remainingDay}天" else ""
                    )
                    holder.setTextColor(R.id.tv_remain_days, Color.parseColor("#FFFF7D00"))
                }
            } else {
                // Every branch sets both text and colour, so a recycled row cannot keep the red or
                // orange of another item.
                holder.setText(R.id.tv_remain_days, "")
                holder.setTextColor(R.id.tv_remain_days, ResourceUtil.getColorById(R.color.color_666666))
            }
            // 超级管理员 不显示付费标志
            holder.setGone(R.id.iv_paid_account_flag, item.superEmployee != true)
        } else {
            holder.setText(R.id.tv_remain_days, "")
            holder.setTextColor(R.id.tv_remain_days, ResourceUtil.getColorById(R.color.color_666666))
            holder.setGone(R.id.iv_paid_account_flag, false)
        }

        val tvName: TextView = holder.getView(R.id.tv_name)
        // Must run after the day label and flags are set for this item, since their current sizes
        // and visibility decide the width.
        tvName.maxWidth = computeNameMaxSpace(holder, item)
        tvName.text = item.realName
    }

    /**
     * 计算姓名最大宽度
     */
    private fun computeNameMaxSpace(holder: BaseViewHolder, item: StaffBean): Int {
        // 整个屏幕的宽度
        var maxWidth = ScreenUtils.getScreenWidth() - UIUtils.dip2px(GlobalApplication.getContext(), 40)
        // 剩余天数
        val tvRemainDays: TextView? = holder.getView(R.id.tv_remain_days)
        if (tvRemainDays != null) {
            // The label's text was just changed, so it is measured again here rather than relying
            // on its last layout pass.
            ViewUtil.measure(tvRemainDays)
            maxWidth -= tvRemainDays.measuredWidth + UIUtils.dip2px(GlobalApplication.getContext(), 10)
        }
        // Only visible flags reduce the width. Example with a 1080px screen at density 3: 1080 -
        // 120 = 960; a 150px day label leaves 960 - 150 - 30 = 780; one visible 60px flag leaves
        // 780 - 60 - 30 = 690.
        arrayOf<View>(
            holder.getView(R.id.iv_authorized_account_flag),// 授权登录
            holder.getView(R.id.iv_super_admin_account_flag),// 管理员账号
            holder.getView(R.id.iv_paid_account_flag)// 付费账号
        ).forEach { view ->
            if (view.visibility == View.VISIBLE) {
                ViewUtil.measure(view)
                maxWidth -= view.measuredWidth + UIUtils.dip2px(GlobalApplication.getContext(), 10)
            }
        }
        return maxWidth
    }
}
