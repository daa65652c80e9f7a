/*
 * A plain Dialog on the same pic_share layout as the customer code dialog, with the logo view
 * hidden, that shows one product picture. The picture comes from the bean's bitmap, or else is
 * loaded from its URL. Each share or save button takes a fresh picture of the fl_code frame when
 * tapped, and cancel closes the dialog.
 */
package com.talderia.core.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.R
import com.talderia.core.data.ProductPicBean
import com.talderia.core.utils.ImageUtils
import com.talderia.core.utils.WxShareUtil

/**
 * 分享商品图片: the picture can be sent to WeChat friends or moments, or saved to the gallery.
 */
class PicShareDialog(context: Context, productPicBean: ProductPicBean) : Dialog(context) {

    init {
        setContentView(R.layout.coredialogs_pic_share)
        val ivCode = findViewById<ImageView>(R.id.iv_code)!!
        // iv_logo from the shared layout is not used here.
        findViewById<View>(R.id.iv_logo)!!.visibility = View.GONE
        // A bitmap in the bean is used first; only without one is picUrl loaded, appended to
        // MpsUrlConstants.imgDomain.
        if (productPicBean.bitmap != null) ivCode.setImageBitmap(productPicBean.bitmap)
        else Glide.with(context).load(MpsUrlConstants.imgDomain + productPicBean.picUrl).into(ivCode)
        // A lambda rather than a value, so each tap renders the frame again after any image load
        // has finished.
        val picture = { ImageUtils.getCacheBitmapFromView(findViewById(R.id.fl_code)) }
        findViewById<View>(R.id.tv_share)!!.setOnClickListener { WxShareUtil.shareWxBitmap(context, picture()) }
        findViewById<View>(R.id.tv_moments)!!.setOnClickListener { WxShareUtil.shareWxBitmapMoments(context, picture()) }
        findViewById<View>(R.id.tv_save)!!.setOnClickListener {
            // Whatever saveBitmapToPhoto returns is shown as a toast.
            ToastUtils.showToast(ImageUtils.saveBitmapToPhoto(context, picture()))
        }
        findViewById<View>(R.id.tv_cancel)!!.setOnClickListener { dismiss() }
    }
}
