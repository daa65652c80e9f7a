/*
 * Binds each NewsCenterBean to an item_news_center row: title, time and content are copied as
 * given, and newsType picks the tv_confirm button's text, colors, background, icon and visibility.
 * Clicks on tv_confirm are registered with the adapter, so the hosting screen receives them as
 * child clicks. setDrawRight attaches the right-hand arrow used by the detail-style branches.
 */
package com.talderia.getui.service.news

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.NewsCenterBean
import com.talderia.core.utils.MUserManager
import com.talderia.getui.R

class NewsCenterAdapter : BaseQuickAdapter<NewsCenterBean, BaseViewHolder>(R.layout.item_news_center) {

    override fun convert(holder: BaseViewHolder, bean: NewsCenterBean) {
        holder.addOnClickListener(R.id.tv_confirm)
        val tvTitle: TextView = holder.getView(R.id.tv_title)
        val tvTime: TextView = holder.getView(R.id.tv_time)
        val tvContent: TextView = holder.getView(R.id.tv_content)
        val tvConfirm: TextView = holder.getView(R.id.tv_confirm)
        tvTitle.text = bean.title
        tvTime.text = bean.newsTimeStr
        tvContent.text = bean.content
        // Reset before the switch because a reused holder may still be hidden by an earlier type
        // 6, 16 or 14 row.
        tvConfirm.visibility = View.VISIBLE
        when (bean.newsType) {
            1 -> {
                val drawable = ContextCompat.getDrawable(mContext, R.drawable.transparent)!!
                drawable.setBounds(0, 0, 0, 0)
                tvConfirm?.setCompoundDrawables(null, null, drawable, null)
                // Converted to pixels; only this branch sets the button's padding, to 10dp on each
                // side and 2dp top and bottom.
                val pandingH = UIUtils.dip2px(GlobalApplication.getContext(), 10)
                val pandingV = UIUtils.dip2px(GlobalApplication.getContext(), 2)
                tvConfirm.compoundDrawablePadding = 0
                tvConfirm.setPadding(pandingH, pandingV, pandingH, pandingV)
                // A thirdStatus of 0 shows the greyed already-stocked label; any other value shows
                // the active confirm label.
                if (bean.thirdStatus == 0) {
                    tvConfirm.text = "已入库"
                    tvConfirm?.setCompoundDrawables(null, null, null, null)
                    tvConfirm.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_999999))
                    tvConfirm.setBackgroundResource(R.drawable.shape_20radius_e5e5e5)
                } else {
                    tvConfirm.text = "确认入库"
                    tvConfirm?.setCompoundDrawables(null, null, null, null)
                    tvConfirm.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
                    tvConfirm.setBackgroundResource(R.drawable.btn_blue_stoke_radius20)
                }
            }
            3, 2 -> {
                tvConfirm.text = "查看详情"
                setDrawRight(tvConfirm,R.mipmap.icon_next_blue)
                tvConfirm.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
                tvConfirm.setBackgroundResource(R.drawable.transparent)
            }
            6, 16 -> {
                // thirdId is compared as a string: "0" hides the renewal button for everyone, and
                // any other id shows it only to a super employee.
                if (bean.thirdId != "0" && MUserManager.isSuperEmployee()) {
                    tvConfirm.visibility = View.VISIBLE
                } else {
                    tvConfirm.visibility = View.GONE
                }
                tvConfirm.text = "续费"
                tvConfirm?.setCompoundDrawables(null, null, null, null)
                tvConfirm.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
                tvConfirm.setBackgroundResource(R.drawable.btn_blue_stoke_radius20)
                if(!MUserManager.isSuperEmployee()){
                    tvConfirm.visibility = View.GONE
                }
            }
            14->{
                // A thirdId of "0" hides the button; its label and arrow are still set.
                if(bean.thirdId == "0"){
                    tvConfirm.visibility = View.GONE
                }
                tvConfirm.text = "查看详情"
                setDrawRight(tvConfirm,R.mipmap.icon_next_blue)
                tvConfirm.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
                tvConfirm.setBackgroundResource(R.drawable.transparent)
            }
            7,10 -> {
                // Shows a list label in an outlined button with no icon.
                tvConfirm.text = "查看名单"
                tvConfirm?.setCompoundDrawables(null, null, null, null)
                tvConfirm.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
                tvConfirm.setBackgroundResource(R.drawable.btn_blue_stoke_radius20)
            }

            else -> {
                // Types 2 and 3, and any newsType not matched above, show this same detail label
                // with the right arrow on a transparent background.
                tvConfirm.text = "查看详情"
                setDrawRight(tvConfirm,R.mipmap.icon_next_blue)
                tvConfirm.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
                tvConfirm.setBackgroundResource(R.drawable.transparent)
            }
        }


    }
    /**
     * Gives the drawable its minimum size as bounds, since setCompoundDrawables draws nothing
     * without bounds, then leaves 6dp between the text and the icon.
     */
    private fun setDrawRight(textView: TextView, intRawId: Int) {
        val drawable = ContextCompat.getDrawable(mContext, intRawId)!!
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        textView?.setCompoundDrawables(null, null, drawable, null)
        textView?.compoundDrawablePadding = UIUtils.dip2px(GlobalApplication.getContext(), 6)
    }

}
