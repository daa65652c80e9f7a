/*
 * Shows a ticket picture in a full-screen dialog with a transparent background. The image is
 * scaled to the ticket's page proportions, and tapping the content area closes the dialog.
 */
package com.talderia.simple_order.print

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.TagCustomChild
import com.talderia.simple_order.R

/**
 * desc   : 打印小票预览
 */
class TicketPreviewDialog(private val mContext: Context) : AlertDialog(mContext) {

    /**
     * 弹出预览
     */
    fun showDialog(bean: TagCustomChild) {
        // A new view is inflated on every call, so the same dialog instance can be shown again
        // with different ticket data.
        val view: View = View.inflate(mContext, R.layout.dialog_ticket_preview, null)
        this.setView(view)
        this.setCancelable(true)
        val window: Window? = this.window
        window?.setBackgroundDrawable(
            ColorDrawable(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_00000000))
        )
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.show()
        val ivPic: ImageView = view.findViewById(R.id.iv_pic)
        val llContent: LinearLayout = view.findViewById(R.id.ll_content)
        // The image is 120dp narrower than the screen. For example, on a 1080px-wide screen at
        // density 3, 120dp is 360px, so picWidth is 720.
        val picWidth: Int = UIUtils.getScreenWidth(GlobalApplication.getContext()) - UIUtils.dip2px(GlobalApplication.getContext(), 120)
        // Multiplying before dividing keeps integer precision. For example, page 58x80 gives
        // 720*80/58 = 993. A pageWidth of 0 makes this integer division throw.
        val picHeight: Int = picWidth * bean.pageHeight / bean.pageWidth
        ivPic.layoutParams = FrameLayout.LayoutParams(picWidth, picHeight)
        MKImage.loadImageView(mContext, bean.picUrl, ivPic)
        // Back press also closes the dialog, because it was made cancelable above.
        llContent.setOnClickListener { dismiss() }
    }
}
