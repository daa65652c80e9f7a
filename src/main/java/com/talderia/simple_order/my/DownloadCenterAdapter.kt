/*
 * Binds a two-type list: time title rows that show gmtCreate, and export record rows whose status
 * text, colour, progress bar and action buttons follow uiStatus(). Record rows register their
 * clickable children on every bind, so the activity's item-child click listener receives those
 * taps.
 */
package com.talderia.simple_order.my

import android.graphics.Typeface
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.talderia.simple_order.R
import com.talderia.simple_order.data.TimeTitle
import com.talderia.simple_order.export.ExportPurchaseCopyHelper
import com.talderia.simple_order.export.ExportRecordPrintHelper

/**
 * 下载中心列表（时间标题 + 导出记录子项）。
 */
class DownloadCenterAdapter : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {

    init {
        // 1：时间标题，2：导出记录
        addItemType(1, R.layout.item_title_time)
        addItemType(2, R.layout.item_download_center)
    }

    /**
     * The view type decides the cast: type 1 items must be TimeTitle and type 2 must be
     * DownloadRecordBean, otherwise the cast throws ClassCastException.
     */
    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (helper.itemViewType) {
            1 -> {
                val title = item as TimeTitle
                helper.setText(R.id.tv_time, title.gmtCreate)
            }

            2 -> convertRecord(helper, item as DownloadRecordBean)
        }
    }

    private fun convertRecord(helper: BaseViewHolder, item: DownloadRecordBean) {
        val tvStatus = helper.getView<TextView>(R.id.tv_status)
        val pbLoading = helper.getView<ProgressBar>(R.id.pb_loading)
        val tvPrint = helper.getView<TextView>(R.id.tv_print)
        val tvPurchase = helper.getView<TextView>(R.id.tv_purchase)
        val tvShare = helper.getView<TextView>(R.id.tv_share)
        val viewDivider = helper.getView<View>(R.id.view_divider)

        helper.setText(R.id.tv_title, item.displayTitle())
        // Rows are recycled, so each optional view is hidden here and shown again only by the
        // matching status below; without this, buttons from an earlier record would stay visible.
        tvPrint.visibility = View.GONE
        tvPurchase.visibility = View.GONE
        tvShare.visibility = View.GONE
        pbLoading.visibility = View.GONE
        viewDivider.visibility = if (item.showDivider) View.VISIBLE else View.GONE

        // Puts the status typeface of a recycled view back to normal weight.
        tvStatus.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)

        when (item.uiStatus()) {
            DownloadRecordStatus.EXPORTING -> {
                tvStatus.text = "导出中（文件可能较大，预计等待 1-60秒）"
                tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.color_999999))
                pbLoading.visibility = View.VISIBLE
            }

            DownloadRecordStatus.SUCCESS -> {
                tvStatus.text = "导出成功"
                tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.color_00D212))
                tvShare.visibility = View.VISIBLE
                // Purchase and print appear only on success, and only when their helpers allow
                // them for this record.
                if (ExportPurchaseCopyHelper.canPurchase(item.isShowPurchase)) {
                    tvPurchase.visibility = View.VISIBLE
                }
                if (ExportRecordPrintHelper.canPrint(item.exportType, item.id, item.exportParam)) {
                    tvPrint.visibility = View.VISIBLE
                }
            }

            DownloadRecordStatus.FAILED -> {
                tvStatus.text = "导出失败"
                tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.color_FE3D43))
            }

            else -> {}
        }

        // Registering these ids sends their taps to the activity's setOnItemChildClickListener,
        // which re-checks status before acting.
        helper.addOnClickListener(R.id.ll_content)
        helper.addOnClickListener(R.id.tv_print)
        helper.addOnClickListener(R.id.tv_purchase)
        helper.addOnClickListener(R.id.tv_share)
        helper.addOnClickListener(R.id.tv_delete)
    }
}
