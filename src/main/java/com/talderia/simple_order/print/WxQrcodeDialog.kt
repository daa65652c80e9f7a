/*
 * Shows a string as a QR code image in a dialog that fills the screen, and runs an optional
 * callback when the confirm text is tapped. showDialog does all the setup each time it is called.
 */
package com.talderia.simple_order.print

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cn.synerel.dw.bluetoothprinterlib.ImageUtil

import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.simple_order.R

class WxQrcodeDialog(context: Context) : AlertDialog(context) {
    private val mContext = context

    /**
     * Shows the given code as a QR image
     */
    fun showDialog(code: String?, listener: (() -> Unit)?) {
        // The view is inflated and attached before show(). The QR bitmap and the click handler are
        // then set on that same view after the dialog is shown.
        val view = View.inflate(mContext, R.layout.dialog_wx_qrcode, null)
        setView(view)
        setCancelable(true)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_00000000)))
        }
        // -1 means match parent for both width and height. Together with the transparent
        // background, the layout's own content sets what the user sees.
        window?.setLayout(-1, -1)
        show()

        view.findViewById<ImageView>(R.id.iv_pic).setImageBitmap(ImageUtil.createQRImage(code,
                UIUtils.dip2px(GlobalApplication.getContext(), 120), UIUtils.dip2px(GlobalApplication.getContext(), 120)))

        view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // The callback runs before dismiss; if it is null, the tap only closes the dialog.
            listener?.invoke()
            dismiss()
        }
    }
}
