/*
 * Shows a customer QR code with a shop logo in an AlertDialog built around one inflated layout,
 * and lets the user share or save a picture of it. initDialog has to run before showDialog,
 * because the dialog stays null until then and showDialog does nothing without it. setData and
 * hideShareMoments only change the inflated view, so they can run before or after initDialog. Each
 * button takes a fresh picture of the fl_code frame when tapped, so the picture matches whatever
 * Glide has loaded at that moment.
 */
package com.talderia.core.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.R
import com.talderia.core.utils.ImageUtils
import com.talderia.core.utils.WxShareUtil

/**
 * 客户码: the customer sign-up QR code with the shop's logo; it can be sent to WeChat friends or
 * moments or saved to the gallery, as the picture shown.
 */
class CustomerCodeDialog(private val context: Context) {
    /**
     * Inflated once at construction, so setData and hideShareMoments can change it before the
     * dialog exists.
     */
    private val mView: View = View.inflate(context, R.layout.coredialogs_pic_share, null)
    private var dialog: AlertDialog? = null

    /**
     * Rebuilt from the fl_code frame through ImageUtils on every call; an image that is still
     * loading is captured as it stands.
     */
    private fun codePicture() = ImageUtils.getCacheBitmapFromView(mView.findViewById(R.id.fl_code))

    fun initDialog(): CustomerCodeDialog {
        // create, not show: the dialog stays hidden until showDialog.
        dialog = AlertDialog.Builder(context).setView(mView).create()
        mView.findViewById<View>(R.id.tv_share)!!.setOnClickListener { WxShareUtil.shareWxBitmap(context, codePicture()) }
        mView.findViewById<View>(R.id.tv_moments)!!.setOnClickListener { WxShareUtil.shareWxBitmapMoments(context, codePicture()) }
        mView.findViewById<View>(R.id.tv_save)!!.setOnClickListener {
            // Whatever saveBitmapToPhoto returns is passed straight to showToast.
            ToastUtils.showToast(ImageUtils.saveBitmapToPhoto(context, codePicture()))
        }
        mView.findViewById<View>(R.id.tv_cancel)!!.setOnClickListener { dialog?.dismiss() }
        return this
    }

    fun setData(code: String, logo: String): CustomerCodeDialog {
        // Each string is given to Glide as the image source; loading is asynchronous, so the views
        // fill in later.
        Glide.with(context).load(code).into(mView.findViewById<ImageView>(R.id.iv_code)!!)
        Glide.with(context).load(logo).into(mView.findViewById<ImageView>(R.id.iv_logo)!!)
        return this
    }

    fun hideShareMoments(): CustomerCodeDialog {
        // GONE also removes the button's space from the layout.
        mView.findViewById<View>(R.id.tv_moments)!!.visibility = View.GONE
        return this
    }

    fun showDialog() {
        // Does nothing until initDialog has created the dialog.
        dialog?.show()
    }
}
