/*
 * Binds custom label templates into cards that each take half the screen width, with a preview
 * image sized to the template's page proportions. One isStop flag picks the visual state for every
 * card at once. Clicks on six child views go to a single listener along with the bean, the clicked
 * view, the position and isStop, so the caller tells the actions apart by which view it receives.
 */
package com.talderia.simple_order.print

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.TagCustomChild
import com.talderia.simple_order.R

/**
 * isStop is read during each bind, so changing it affects only rows bound after the change.
 */
class CustomTagAdapter(var isStop: Boolean) : BaseQuickAdapter<TagCustomChild, BaseViewHolder>(R.layout.item_tag_custom) {
    override fun convert(holder: BaseViewHolder, bean: TagCustomChild) {
        val tvTitle = holder.getView<TextView>(R.id.tv_title)
        val tvSize = holder.getView<TextView>(R.id.tv_size)
        val tvModify = holder.getView<TextView>(R.id.tv_modify)
        val tvStopTag = holder.getView<TextView>(R.id.tv_stop_tag)
        val tvCopyTag = holder.getView<TextView>(R.id.tv_copy_tag)
        val tvStartTag = holder.getView<TextView>(R.id.tv_start_tag)
        val ivDeleteTag = holder.getView<ImageView>(R.id.iv_delete_tag)
        val ivPic = holder.getView<ImageView>(R.id.iv_pic)
        val constraint = holder.getView<ConstraintLayout>(R.id.constraint)
        // Cards are half the screen width; on a 1080 px screen that is 540 px.
        val width = UIUtils.getScreenWidth(GlobalApplication.getContext())/2
        // -2 is WRAP_CONTENT, so the card's height follows its contents.
        holder.itemView.layoutParams = LinearLayout.LayoutParams(width,-2)
        // The preview is 40dp narrower than the card, and its height keeps the
        // pageHeight:pageWidth ratio through integer math, multiplying before dividing. At 3x
        // density, 40dp is 120 px, so a 540 px card gives a width of 420, and a 40x30 page gives
        // 420*30/40 = 315 px; pageWidth must be nonzero.
        val lp = FrameLayout.LayoutParams(width - UIUtils.dip2px(GlobalApplication.getContext(),40),(width - UIUtils.dip2px(GlobalApplication.getContext(),40)) * bean.pageHeight / bean.pageWidth);
        ivPic.layoutParams = lp
        tvTitle.text = bean.templateName
        MKImage.loadImageView(mContext, bean.picUrl, ivPic)
        tvSize.text = "${bean.pageWidth}x${bean.pageHeight}"
        // The stopped state shows the stop tag and the accent colours, and the active state shows
        // the start tag instead; exactly one of the two tags is visible.
        if (isStop) {
            constraint.setBackgroundResource(R.drawable.shape_10radius_blue_f2)
            tvStopTag.visibility = View.VISIBLE
            tvStartTag.visibility = View.GONE
            tvTitle.setTextColor(UIUtils.getColor(GlobalApplication.getContext(),R.color.color_7468F2))
        } else {
            constraint.setBackgroundResource(R.drawable.shape_10radius_f2f2f2)
            tvStopTag.visibility = View.GONE
            tvStartTag.visibility = View.VISIBLE
            tvTitle.setTextColor(UIUtils.getColor(GlobalApplication.getContext(),R.color.color_333333))
        }
        // The listeners are set again on every bind so they capture the current bean, and
        // adapterPosition is read at click time, not at bind time.
        tvStopTag.setOnClickListener {
            listener?.onItemChildClickListener(bean, tvStopTag, holder.adapterPosition, isStop)
        }
        tvCopyTag.setOnClickListener {
            listener?.onItemChildClickListener(bean, tvCopyTag, holder.adapterPosition, isStop)
        }
        tvStartTag.setOnClickListener {
            listener?.onItemChildClickListener(bean, tvStartTag, holder.adapterPosition, isStop)
        }
        ivDeleteTag.setOnClickListener {
            listener?.onItemChildClickListener(bean, ivDeleteTag, holder.adapterPosition, isStop)
        }
        ivPic.setOnClickListener {
            listener?.onItemChildClickListener(bean, ivPic, holder.adapterPosition, isStop)
        }
        tvModify.setOnClickListener {
            listener?.onItemChildClickListener(bean, tvModify, holder.adapterPosition, isStop)
        }
    }

    /**
     * While this is null, every child click is silently ignored.
     */
    var listener: OnItemChildClickListener? = null

    fun setOnItemChildClickListener(listener: OnItemChildClickListener) {
        this.listener = listener
    }


    interface OnItemChildClickListener {
        fun onItemChildClickListener(bean: TagCustomChild, view: View, position: Int, isStop: Boolean)
    }


}
