/*
 * Binds each ScanRecordBean, a submitted receipt scan, to an item_scan_record row. The string
 * status picks the title, its left icon, the message, and the tv_confirm label and opacity.
 * gmtCreate is reparsed from simpleDateFormatAll into a short time and into a Chinese hour-minute
 * form. Taps on tv_confirm are routed to the adapter's child-click listener.
 */
package com.talderia.getui.service.news

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.res.TimeUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ViewUtil
import com.talderia.getui.R
import com.talderia.getui.service.bean.ScanRecordBean

class ScanRecordAdapter : BaseQuickAdapter<ScanRecordBean, BaseViewHolder>(R.layout.item_scan_record) {
    override fun convert(holder: BaseViewHolder, bean: ScanRecordBean) {
        holder.addOnClickListener(R.id.tv_confirm)
        val tvTitle: TextView = holder.getView(R.id.tv_title)
        val tvTime: TextView = holder.getView(R.id.tv_time)
        val tvContent: TextView = holder.getView(R.id.tv_content)
        val tvConfirm: TextView = holder.getView(R.id.tv_confirm)
        val tvNum: TextView = holder.getView(R.id.tv_num)
        val tvAmount: TextView = holder.getView(R.id.tv_amount)
        tvTime.text = TimeUtil.strToStr(bean.gmtCreate, TimeUtil.simpleDateFormatAll, TimeUtil.sdfmdhm)
        // Opacity and visibility are reset first because a recycled row may keep the dimmed state
        // of statuses "2", "0", "3" and "5", or the hidden state of "4".
        tvConfirm.alpha = 1F
        tvConfirm.visibility = View.VISIBLE
        // Only recognized receipts show count and amount; e.g. num 5, purchaseNum 4 and refundNum
        // 1 render "数量：5 (入4, 退1)".
        if (bean.status == "1" || bean.status == "2") {
            MpsUtils.setVisibility(View.VISIBLE, tvNum, tvAmount)
            tvNum.text = "数量：${bean.num} (入${bean.purchaseNum}, 退${bean.refundNum})"
            tvAmount.text = "金额：${MpsUtils.changeValue(bean.amount)}"
        } else {
            MpsUtils.setVisibility(View.GONE, tvNum, tvAmount)
        }
        // A status other than those listed leaves the title, icon, message and label as the view
        // last had them.
        when (bean.status) {
            //已入库
            "2" -> {
                tvTitle.text = "小票识别成功"
                ViewUtil.setLeftDraw(tvTitle, R.mipmap.icon_news_success, 5)
                tvConfirm.text = "已入库"
                tvContent.text = "${TimeUtil.strToStr(bean.gmtCreate, TimeUtil.simpleDateFormatAll, TimeUtil.simpleDateFormatHMCN)}提交的小票已识别成功。"
                // Dimmed to 0.4 to show the receipt is already stocked; the label stays visible.
                tvConfirm.alpha = 0.4F;
            }
            //未入库
            "1" -> {
                tvTitle.text = "小票识别成功"
                ViewUtil.setLeftDraw(tvTitle, R.mipmap.icon_news_success, 5)

                tvConfirm.text = "确认入库"
                tvContent.text = "${TimeUtil.strToStr(bean.gmtCreate, TimeUtil.simpleDateFormatAll, TimeUtil.simpleDateFormatHMCN)}提交的小票已识别成功。"
            }
            //识别中
            "5", "3", "0" -> {
                tvTitle.text = "小票识别中"
                ViewUtil.setLeftDraw(tvTitle, R.mipmap.icon_news_more, 5)

                tvConfirm.text = "识别中…"
                tvContent.text = "${TimeUtil.strToStr(bean.gmtCreate, TimeUtil.simpleDateFormatAll, TimeUtil.simpleDateFormatHMCN)}提交的小票正在识别中，请耐心等待！"
                tvConfirm.alpha = 0.4F;
            }
            //识别失败
            "4" -> {
                tvTitle.text = "无效数据"
                ViewUtil.setLeftDraw(tvTitle, R.mipmap.icon_news_error, 5)
                tvConfirm.text = ""
                // INVISIBLE rather than GONE keeps the button's space, so the row keeps its
                // layout.
                tvConfirm.visibility = View.INVISIBLE
                tvContent.text = "${TimeUtil.strToStr(bean.gmtCreate, TimeUtil.simpleDateFormatAll, TimeUtil.simpleDateFormatHMCN)}提交的小票识别失败，请检查后重新提交！"
            }
            else -> {
            }
        }
    }

}
