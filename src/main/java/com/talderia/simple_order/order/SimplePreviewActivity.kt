/*
 * Shows a single order's receipt page in an embedded web fragment and lets the user save and share
 * it as an image. initData loads the order, and initTitle and initView both read it, so it must be
 * set first. initView builds previewUrl from the order id and places the H5Fragment. The confirm
 * button renders a bitmap from that fragment once and caches it in shareBitmap. saveImg stores the
 * bitmap in the photo gallery and, on the UI thread, shares either the bitmap or the preview link,
 * depending on the bitmap's size in KB.
 */
package com.talderia.simple_order.order

import android.Manifest
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.h5.H5Fragment
import com.talderia.core.utils.ImageUtils
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.WxShareUtil
import com.talderia.simple_order.R

class SimplePreviewActivity : BaseActivity() {

    lateinit var simpleOrderBean: SimpleOrderBean
    var h5Fragment: H5Fragment? = null
    var shareBitmap: Bitmap? = null
    var previewUrl: String? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_simple_preview
    }

    override fun initData() {
        super.initData()
        // Takes the order from BigDataUtil under the "simpleOrderBean" key and falls back to
        // getBigData only when that returns null; the cast throws if the fallback is null or
        // another type.
        simpleOrderBean = BigDataUtil.getParcelable("simpleOrderBean",SimpleOrderBean::class.java) ?: getBigData(SimpleOrderBean::class.java) as SimpleOrderBean
        saveBigData(simpleOrderBean)
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_right).text = "NO." + simpleOrderBean.orderNo
        findViewById<TextView>(R.id.tv_title).text = "单据详情"
        // The bitmap is rendered lazily on the first tap and reused after that. A render exception
        // is swallowed and leaves shareBitmap null, so the tap ends with a toast and a later tap
        // tries again.
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            if (shareBitmap == null) {
                try {
                    shareBitmap = h5Fragment?.getBitmap()
                } catch (e: Exception) {
                }
            }
            if (shareBitmap == null) {
                ToastUtils.showToast("图片生成失败")
                return@setOnClickListener
            }
            if (shareBitmap == null && (previewUrl.isNullOrEmpty())) {
                ToastUtils.showToast("生成图片失败")
                return@setOnClickListener
            }
            if (shareBitmap != null) {
                saveImg(shareBitmap!!)
            } else if (!previewUrl.isNullOrEmpty()) {
                WxShareUtil.shareWxWeb(
                    mContext,
                    previewUrl,
                    "销售单",
                    "小票",
                    R.mipmap.ic_xcx_order
                )
            }
        }
    }

    @Permission(permissions = [Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE],rejects = ["app需请求读写权限保存图片","app需请求读写权限保存图片"])
    fun saveImg(bitmap: Bitmap) {
        val resultMsg: String = ImageUtils.saveBitmapToPhoto(mContext, bitmap)
        // Converts bytes to KB with integer division; for example, a 1080×1920 ARGB_8888 bitmap is
        // 8,294,400 bytes, which gives 8100.
        val size: Int = getBitmapSize(shareBitmap!!) / 1024
        Log.e("ShareWxDialogSize", size.toString())
        ThreadUtils.runOnUiThread {
            ToastUtils.showToast(resultMsg)
            // Above this KB threshold the preview URL is shared as a web link instead of the
            // bitmap itself.
            if (size > 51024) {
                WxShareUtil.shareWxWeb(
                    mContext,
                    previewUrl,
                    "销售单",
                    "小票",
                    R.mipmap.ic_xcx_order
                )
            } else {
                WxShareUtil.shareWxBitmap(
                    mContext,
                    shareBitmap!!
                )
            }
        }
    }

    override fun initView() {
        super.initView()
        previewUrl =
            MpsUrlConstants.API_SIMPLE_URL_H5_SHARE + "Receipt-details.html?id=" + simpleOrderBean.id
        h5Fragment = JumpUtil.getH5Fragment(previewUrl!!, true)
        // commitAllowingStateLoss does not throw if the activity state is already saved, but the
        // transaction may then be lost.
        fm.beginTransaction().replace(R.id.fl_content_h5, h5Fragment!!)
            .commitAllowingStateLoss()
    }

    fun getBitmapSize(bitmap: Bitmap): Int {
        // Picks the most exact byte count the API level offers; allocationByteCount includes any
        // reused allocation. Example: a 100×200 ARGB_8888 bitmap has rowBytes 400, so 400 × 200 =
        // 80,000.
        val size: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //API 19
                bitmap.allocationByteCount
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { //API 12
                bitmap.byteCount
            } else {
                bitmap.rowBytes * bitmap.height
            }
        return size
    }
}
