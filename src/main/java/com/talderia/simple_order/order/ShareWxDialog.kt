/*
 * Shows a bottom dialog that shares an order image to WeChat chat or Moments, or saves it to the
 * gallery. Callers must call initDialog, which stores the bitmap, preview URL and callback, sets
 * the content view and wires the buttons, before showDialog. Each action first trims near-white
 * margins from bitmapShare once and caches the trimmed copy until bitmapShare is reassigned. An
 * oversized image falls back to sharing previewUrl as a web page, and after each action the
 * callback receives that action's code.
 */
package com.talderia.simple_order.order

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.peltafen.common.permission.Permission
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.utils.ImageUtils
import com.talderia.core.utils.NoDoubleClickUtils
import com.talderia.core.utils.WindowUtils
import com.talderia.core.utils.WxShareUtil
import com.talderia.simple_order.R
import com.uber.autodispose.lifecycle.LifecycleScopeProvider
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions

@Suppress("SpellCheckingInspection")
@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class ShareWxDialog(context: Context,var scopeProvider: LifecycleScopeProvider<*>) : Dialog(context){
    private val mContext: Context = context
    /**
     * Inflated at construction but only attached as the content view in initDialog.
     */
    val mView : View = View.inflate(mContext, R.layout.dialog_share_wx, null)
    var bitmapShare: Bitmap?=null
        set(value) {
            field = value
            // Clearing the cache makes the next share crop the new bitmap instead of reusing the
            // old crop.
            bitmapShareCropped = null
        }
    private var bitmapShareCropped: Bitmap?=null
    var previewUrl: String?=""
    var listener:(() ->Unit)? = null
    private var shareActionListener: ((Int) -> Unit)? = null//2分享微信，3分享朋友圈，4保存图片

    @Permission(
        permissions = [Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求读写权限保存图片","app需请求读写权限保存图片"]
    )
    fun saveImg(bitmap: Bitmap) {
        // The string returned by saveBitmapToPhoto is shown directly as the toast text.
        ToastUtils.showToast(ImageUtils.saveBitmapToPhoto(mContext, bitmap))
    }

    fun initDialog(bitmapShare: Bitmap, previewUrl: String?, shareActionListener: ((Int) -> Unit)? = null) : ShareWxDialog{
        this.bitmapShare = bitmapShare
        this.previewUrl = previewUrl
        this.shareActionListener = shareActionListener
        // The content view must be set before initLister, whose findViewById calls look up the
        // buttons inside it.
        setContentView(mView)
        setCancelable(false)
        initLister()
        return this
    }

    fun showDialog(){
        show()
        val window = window
        window?.setWindowAnimations(R.style.Animation_Bottom_Dialog_New)
        window?.setBackgroundDrawable(null)
        val layoutParams = window?.attributes
        // The window is anchored at the bottom, spans the display width and takes the display
        // height minus the bar height from WindowUtils.
        layoutParams?.gravity = Gravity.BOTTOM
        val manager = window?.windowManager
        // Throws if the dialog has no window, since manager is then null.
        val defaultDisplay = manager!!.defaultDisplay
        layoutParams?.width = defaultDisplay.width
        layoutParams?.height = defaultDisplay.height - WindowUtils.getBarHeight(mContext)
        window?.attributes = layoutParams
    }

    private fun initLister() {
        findViewById<LinearLayout>(R.id.ll_share_wx).setOnClickListener {
            // Repeated taps are ignored.
            if (NoDoubleClickUtils.isDoubleClick()){
                return@setOnClickListener
            }
            // Sharing goes ahead if either a bitmap or a preview URL exists.
            if (bitmapShare==null
                &&previewUrl.isNullOrEmpty()){
                ToastUtils.showToast("生成图片失败")
                return@setOnClickListener
            }
            val shareBitmap = getCroppedBitmapForShare()
            if (shareBitmap != null) {
                // Size in KB of the bitmap's allocation, e.g. 1080×1920 ARGB_8888 gives 8,294,400
                // bytes, so 8100 KB, which is under the threshold, so the bitmap itself is shared.
                val size: Int = getBitmapSize(shareBitmap) / 1024
                Log.e("ShareWxDialogSize", size.toString())
                if (size > 51024) {
                    WxShareUtil.shareWxWeb(mContext, previewUrl, "销售单", "小票", R.mipmap.ic_xcx_order)
                } else {
                    WxShareUtil.shareWxBitmap(mContext, shareBitmap)
                }
            } else {
                // With no bitmap, only a non-empty URL is shared, yet code 2 is still reported.
                if (!previewUrl.isNullOrEmpty()) {
                    WxShareUtil.shareWxWeb(mContext, previewUrl, "销售单", "小票", R.mipmap.ic_xcx_order)
                }
            }
            shareActionListener?.invoke(2)
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<LinearLayout>(R.id.ll_share_load).setOnClickListener {
            if (NoDoubleClickUtils.isDoubleClick()){
                return@setOnClickListener
            }
            // Saving needs a bitmap, and a preview URL alone is not enough.
            if (bitmapShare==null){
                ToastUtils.showToast("生成图片失败")
                return@setOnClickListener
            }
            // The helper returns null only when bitmapShare is null, so after the check above the
            // fallback is not taken.
            val bitmapToSave = getCroppedBitmapForShare() ?: bitmapShare!!
            saveImg(bitmapToSave)
            shareActionListener?.invoke(4)
        }
        findViewById<LinearLayout>(R.id.ll_share_wx_moments).setOnClickListener {
            if (NoDoubleClickUtils.isDoubleClick()){
                return@setOnClickListener
            }
            if (bitmapShare==null
                &&previewUrl.isNullOrEmpty()){
                ToastUtils.showToast("生成图片失败")
                return@setOnClickListener
            }
            // Same flow as the chat button but through the Moments methods, reporting code 3.
            val shareBitmap = getCroppedBitmapForShare()
            if (shareBitmap != null) {
                val size: Int = getBitmapSize(shareBitmap) / 1024
                Log.e("ShareWxDialogSize", size.toString())
                if (size > 51024) {
                    WxShareUtil.shareWxWebMoments(mContext, previewUrl, "销售单", "小票", R.mipmap.ic_xcx_order)
                } else {
                    WxShareUtil.shareWxBitmapMoments(mContext, shareBitmap)
                }
            } else {
                if (!previewUrl.isNullOrEmpty()) {
                    WxShareUtil.shareWxWebMoments(mContext, previewUrl, "销售单", "小票", R.mipmap.ic_xcx_order)
                }
            }
            shareActionListener?.invoke(3)
        }
    }

    /**
     * Crops lazily on first use and returns the cached result afterwards.
     */
    private fun getCroppedBitmapForShare(): Bitmap? {
        val source = bitmapShare ?: return null
        if (bitmapShareCropped == null) {
            bitmapShareCropped = cropWhiteBorder(source)
        }
        return bitmapShareCropped
    }

    /**
     * Finds the bounding box of all non-white-like pixels by reading every pixel, then pads it by
     * 30 px clamped to the edges, e.g. content at x 100..899 and y 50..749 in a 1000×800 image
     * yields a crop from (70,20) sized 860×760.
     */
    private fun cropWhiteBorder(source: Bitmap): Bitmap {
        // Images one pixel wide or tall are returned unchanged.
        if (source.width <= 1 || source.height <= 1) {
            return source
        }

        val width = source.width
        val height = source.height
        var left = width
        var right = -1
        var top = height
        var bottom = -1

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = source.getPixel(x, y)
                if (!isWhiteLike(pixel)) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }

        // An image with no non-white-like pixel is returned as the same object.
        if (right < left || bottom < top) {
            return source
        }

        val cropPadding = 30
        val cropLeft = (left - cropPadding).coerceAtLeast(0)
        val cropTop = (top - cropPadding).coerceAtLeast(0)
        val cropRight = (right + cropPadding).coerceAtMost(width - 1)
        val cropBottom = (bottom + cropPadding).coerceAtMost(height - 1)

        return Bitmap.createBitmap(
            source,
            cropLeft,
            cropTop,
            cropRight - cropLeft + 1,
            cropBottom - cropTop + 1
        )
    }

    private fun isWhiteLike(color: Int): Boolean {
        // Pixels with alpha below 10 count as white, so transparent margins are trimmed as well as
        // white ones.
        val alpha = (color ushr 24) and 0xFF
        if (alpha < 10) return true
        val red = (color ushr 16) and 0xFF
        val green = (color ushr 8) and 0xFF
        val blue = color and 0xFF
        // Otherwise every channel must be at least 245.
        return red >= 245 && green >= 245 && blue >= 245
    }

    /**
     * 获取Bitmap的字节大小
     */
    @Suppress("DEPRECATION")
    fun getBitmapSize(bitmap: Bitmap): Int {
        // Picks the size API available at the running SDK level, computing rowBytes × height on
        // the oldest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.allocationByteCount
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            bitmap.byteCount
        } else bitmap.rowBytes * bitmap.height
    }

}
