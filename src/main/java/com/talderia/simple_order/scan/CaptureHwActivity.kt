/*
 * Returns a scanned code to the calling screen. The code can come from three sources: the camera
 * through a ScanKit RemoteView, a gallery image decoded with ScanUtil, or a scan gun typing into
 * an EditText. Every source ends in setValueResult, which lets only one result through. That
 * result is sent back as a plain string, or, when checkCode is set and the code starts with "69",
 * it is first looked up on the server and returned with a ProductBean. When the scan gun is
 * enabled, useScanType switches between camera and gun mode and is saved in KVUtils. Gun mode
 * fully releases the RemoteView and camera mode rebuilds it, so the activity lifecycle callbacks
 * forward to it only while it exists.
 */
package com.talderia.simple_order.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.king.zxing.ViewfinderView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.BitmapUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.imagechose.ImageSelector
import com.talderia.core.constants.Constants
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SearchUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import java.io.IOException

/**
 * 华为扫码界面，支持相机扫码与扫码枪扫码
 */
class CaptureHwActivity : BaseActivity() {


    /**
     * Null in gun mode and after release. ensureRemoteViewForCamera creates it lazily and places
     * it inside the rim container.
     */
    var remoteView: RemoteView? = null
    var savedInstanceState: Bundle? = null
    /**
     * When true, codes starting with "69" go through a server lookup before the activity returns.
     */
    private var checkCode: Boolean = false
    private val scopeProvider = AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)
    /**
     * Only when this is true can the user switch to gun mode. Otherwise useScanType stays true.
     */
    private var enableScanGun = false

    // 轻触标记
    var flag = true

    /**
     * True means camera mode and false means gun mode. This value is read from KVUtils and written
     * back on every toggle.
     */
    private var useScanType: Boolean = true
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the first accepted result and cleared only when the server lookup fails. Otherwise
     * the activity finishes while it is still set, so later callbacks are ignored.
     */
    private var isHandlingResult = false


    override fun getLayoutId(): Int = R.layout.activity_hw_scan

    companion object {
        const val EXTRA_CHECK_CODE = "checkCode"
        const val EXTRA_PRODUCT_BEAN = "productBean"
        const val EXTRA_ENABLE_SCAN_GUN = "enableScanGun"

        /**
         * A null checkCode stores a null extra, which initData reads back as false.
         */
        fun startForResult(
            activity: Activity,
            requestCode: Int,
            checkCode: Boolean? = false,
            enableScanGun: Boolean = false,
        ) {
            val intent = Intent(activity, CaptureHwActivity::class.java)
            intent.putExtra(EXTRA_CHECK_CODE, checkCode)
            intent.putExtra(EXTRA_ENABLE_SCAN_GUN, enableScanGun)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Only restores the saved mode when the gun is enabled. Without it, the camera is always used.
     */
    override fun initData() {
        super.initData()
        checkCode = intent.getBooleanExtra(EXTRA_CHECK_CODE, false)
        enableScanGun = intent.getBooleanExtra(EXTRA_ENABLE_SCAN_GUN, false)
        useScanType = if (enableScanGun) {
            KVUtils.get().getBoolean(Constants.KEY_GOODS_MANAGE_USE_SCAN_TYPE, true)
        } else {
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Captured before super.onCreate so it is already set whenever ensureRemoteViewForCamera
        // later passes it to remoteView.onCreate.
        this.savedInstanceState = savedInstanceState
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()
        findViewById<LinearLayout>(R.id.ll_close)?.let {
            it.setOnClickListener {
                light()
            }
        }
        findViewById<TextView>(R.id.tv_photo)?.let {
            it.setOnClickListener {
                gotoPhoto()
            }
        }

        findViewById<ImageView>(R.id.iv_back)?.let {
            it.setOnClickListener {
                finish()
            }
        }

        // In gun-capable mode, changeScanType decides whether to build the camera view or keep it
        // released, so the direct build below is skipped.
        if (enableScanGun) {
            initScanGunSwitch()
            changeScanType()
            return
        }

        ensureRemoteViewForCamera()
    }

    private fun initScanGunSwitch() {
        findViewById<TextView>(R.id.tv_bar_gun)?.visibility = View.VISIBLE

        findViewById<TextView>(R.id.tv_bar_gun)?.setOnClickListener {
            // Flips the mode, saves it for the next launch and applies it immediately.
            useScanType = !useScanType
            KVUtils.get().putBoolean(Constants.KEY_GOODS_MANAGE_USE_SCAN_TYPE, useScanType)
            changeScanType()
        }

        val et = findViewById<EditText>(R.id.et_search) ?: return

        // Input delay is turned off only when MpsUtils.mobIsXDLPda() is true. Non-empty text is
        // trimmed and handed to setValueResult.
        SearchUtil().setIsDelay(!MpsUtils.mobIsXDLPda() )
            .addTextChange(this, et, null, object : SearchUtil.SearchBack {
                override fun onSearchBack(editData: String) {
                    if (editData.isNotEmpty()) {
                        setValueResult(editData.trim())
                    }
                }
            })

        // May fire for the same text as the SearchUtil callback. The isHandlingResult guard lets
        // only the first one through. Returning true consumes the editor action.
        findViewById<EditText>(R.id.et_search)?.setOnEditorActionListener { _, _, _ ->
            // 延迟读取输入框文本
            findViewById<EditText>(R.id.et_search)?.postDelayed({
                val text = findViewById<EditText>(R.id.et_search)?.text?.toString()?.trim()
                if (!text.isNullOrEmpty()) {
                    setValueResult(text)
                }
            }, 100)
            // The 100 ms post lets the gun's text settle in the field before it is read.
            true
        }
    }

    /**
     * Returns early in gun mode or when a view already exists, so repeated calls build at most one
     * RemoteView.
     */
    private fun ensureRemoteViewForCamera() {
        if (enableScanGun && !useScanType) {
            return
        }

        if (remoteView != null) {
            return
        }

        // The format value is passed to the builder unchanged.
        var remoteView = RemoteView.Builder().setContext(this).setFormat(8191).build()
        // 设置识别结果回调事件
        remoteView.setOnResultCallback { result ->
            //判断是否有识别到码
            if (result != null && result.size > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                val scanResult = result[0].getOriginalValue()
                setValueResult(scanResult)
            }
        }
        // 加载视图
        remoteView.onCreate(savedInstanceState)
        // Fills the rim container completely.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )
        findViewById<FrameLayout>(R.id.rim)?.let {
            it.addView(remoteView, params)
        }
        this.remoteView = remoteView
    }

    /**
     * Also called from onDestroy. Each stop step sits in its own try so that one failure doesn't
     * skip the rest. Clearing remoteView at the end lets ensureRemoteViewForCamera build a fresh
     * one later.
     */
    private fun releaseRemoteViewForGun() {
        val view = remoteView ?: return

        // 按顺序停止/销毁，忽略各步骤的异常
        try {
            view.pauseContinuouslyScan()
        } catch (_: Exception) {
        }
        try {
            view.onPause()
        } catch (_: Exception) {
        }
        try {
            view.onStop()
        } catch (_: Exception) {
        }
        try {
            view.onDestroy()
        } catch (_: Exception) {
        }

        try {
            // 从父布局中移除
            (view.parent as? ViewGroup)?.removeView(view)
        } catch (_: Exception) {
        }
        remoteView = null
    }

    /**
     * Rebuilds the view if needed and shows the container. Before the activity reaches STARTED,
     * for example when called from initView inside onCreate, it returns and leaves starting to the
     * onStart and onResume overrides.
     */
    private fun startRemoteViewScanningIfReady() {
        if (enableScanGun && !useScanType) {
            return
        }

        ensureRemoteViewForCamera()
        val view = remoteView ?: return

        findViewById<FrameLayout>(R.id.rim)?.visibility = View.VISIBLE

        // 只有在页面至少 STARTED 后才启动扫描
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }

        try {
            view.onStart()
            view.onResume()
            view.resumeContinuouslyScan()
        } catch (_: Exception) {
        }
    }

    /**
     * Swaps the visible controls for the chosen mode and acquires or releases the camera to match.
     */
    private fun changeScanType() {
        if (useScanType) {
            findViewById<TextView>(R.id.tv_bar_gun)?.text = "扫码枪扫码"
            findViewById<ViewfinderView>(R.id.viewfinderView)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_close)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_tip)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_photo)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_gun)?.visibility = View.GONE
            findViewById<EditText>(R.id.et_search)?.visibility = View.GONE

            startRemoteViewScanningIfReady()
        } else {
            findViewById<TextView>(R.id.tv_bar_gun)?.text = "相机扫码"
            findViewById<LinearLayout>(R.id.ll_close)?.visibility = View.GONE
            findViewById<TextView>(R.id.tv_tip)?.visibility = View.GONE
            findViewById<TextView>(R.id.tv_photo)?.visibility = View.GONE
            findViewById<ViewfinderView>(R.id.viewfinderView)?.visibility = View.GONE

            // 切到扫码枪时释放相机资源
            releaseRemoteViewForGun()
            // Hides the container through a 1 ms post instead of immediately, and only if it isn't
            // already gone.
            if (findViewById<FrameLayout>(R.id.rim)?.visibility != View.GONE) {
                // 隐藏扫描容器
                findViewById<FrameLayout>(R.id.rim)?.postDelayed({
                    findViewById<FrameLayout>(R.id.rim)?.visibility = View.GONE
                }, 1)
            }

            findViewById<TextView>(R.id.tv_gun)?.visibility = View.VISIBLE
            findViewById<EditText>(R.id.et_search)?.visibility = View.VISIBLE
            findViewById<EditText>(R.id.et_search)?.bringToFront()
            // Focus is requested after 200 ms so the field, now visible and in front, receives gun
            // input.
            findViewById<EditText>(R.id.et_search)?.postDelayed({
                findViewById<EditText>(R.id.et_search)?.requestFocus()
            }, 200)
        }

        // On devices where mobIsXDLPda() is true, the PDA scan type is set to true in gun mode and
        // false in camera mode.
        if (MpsUtils.mobIsXDLPda())
            MpsUtils.changePdaScanType(!useScanType)
    }

    /**
     * Entry point for all three input sources. It drops any result that arrives while a previous
     * one is still being handled.
     */
    private fun setValueResult(result: String) {
        if (isHandlingResult) {
            return
        }
        isHandlingResult = true
        if (checkCode && result.startsWith("69")) {
            requestScanCodeGoods(result)
        } else {
            setResultWithString(result)
        }
    }

    private fun requestScanCodeGoods(scanCode: String) {
        // The call shows a loading dialog and is disposed on ON_DESTROY through AutoDispose. The
        // subscription is also registered with rxManager.
        showLoadingDialog()
        MyRetrofit.create.scanCodeGoods(scanCode)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                // setValueResult only calls this method for codes starting with "69", so the
                // product branch is the one reached from there.
                if (scanCode.startsWith("69")) {
                    setResultWithProductBean(scanCode, it)
                } else {
                    setResultWithString(scanCode)
                }
            }, {
                // On failure it clears the guard so scanning can continue, then pauses the camera.
                // After 1 second it resumes the camera, but only if the activity is still alive
                // and in camera mode. onDestroy removes this pending callback.
                hideLoadingDialog()
                isHandlingResult = false
                ToastUtils.showToast(it.message)

                remoteView?.onPause()

                handler.postDelayed({
                    if (!isDestroyed && !isFinishing) {
                        if (useScanType) {
                            remoteView?.onResume()
                        }
                    }
                }, 1000)
            }).let {
                rxManager.subscribe(it)
            }
    }

    /**
     * The caller receives checkCode set to true, the product, and the raw code under
     * "SCAN_RESULT".
     */
    private fun setResultWithProductBean(result: String, productBean: ProductBean) {
        val resultIntent = Intent()
        resultIntent.putExtra(EXTRA_CHECK_CODE, true)
        resultIntent.putExtra(EXTRA_PRODUCT_BEAN, productBean)
        resultIntent.putExtra("SCAN_RESULT", result)
        setResult(RESULT_OK, resultIntent)
        finish()
    }



    /**
     * The caller receives only "SCAN_RESULT". The checkCode and product extras are absent.
     */
    private fun setResultWithString(result: String){
        val resultIntent = Intent()
        resultIntent.putExtra("SCAN_RESULT", result)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * 手电筒：开启/关闭
     */
    protected fun light() {
        //状态切换
        if (flag) {
            findViewById<TextView>(R.id.tv_light)?.let {
                it.text = "轻触关闭"
            }
            findViewById<ImageView>(R.id.iv_light)?.let {
                it.setImageResource(R.mipmap.ic_light_open)
            }
            //开闪光灯
            flag = false

            remoteView?.switchLight()
        } else {
            findViewById<TextView>(R.id.tv_light)?.let {
                it.text = "轻触点亮"
            }
            findViewById<ImageView>(R.id.iv_light)?.let {
                it.setImageResource(R.mipmap.ic_light_close)
            }
            //关闪光灯
            flag = true

            remoteView?.switchLight()
        }
    }
    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    /**
     * Opens the picker for a single cropped image. The result comes back in onActivityResult under
     * request code 0x1113.
     */
    fun gotoPhoto() {
        ImageSelector.builder()
            .setViewImage(false)
            .setCrop(true)
            .setMaxSelectCount(1)
            .start(this, 0x1113) //等同于startForResult
    }

    /**
     * Handles only a successful return with exactly one selected path. The image is downsized by
     * getSmallBitmap, decoded in photo mode, and the first non-empty value goes to setValueResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //相册回调
        if (resultCode == Activity.RESULT_OK && requestCode == 0x1113) {
            try {
                val datas = data?.getStringArrayListExtra("select_result")
                if (datas != null && datas.size == 1) {
                    var bmp = BitmapUtils.getSmallBitmap(datas[0])

                    // 调用ScanKit的解码接口
                    // resultArray0为解码结果列表，获取的条码、二维码等结果均会在该列表中
                    val resultArray0 = ScanUtil.decodeWithBitmap(this, bmp, HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create())

                    //识别成功
                    if (resultArray0 != null && resultArray0.size > 0 && resultArray0[0] != null && !TextUtils.isEmpty(resultArray0[0].getOriginalValue())) {
                        val result: String = resultArray0[0].getOriginalValue()
                        setValueResult(result)
                    }
                }
            } catch (e: IOException) {
                // An IOException while loading or decoding is only printed, and the screen stays
                // open.
                e.printStackTrace()
            }

        }
    }

    override fun onStart() {
        super.onStart()
        // Skipped in gun mode, where remoteView has been released.
        if (!enableScanGun || useScanType) {
            remoteView?.onStart()
        }
    }


    override fun onResume() {
        super.onResume()
        // In gun mode it refocuses the input after 150 ms. Otherwise it resumes the camera.
        if (enableScanGun && !useScanType) {
            findViewById<EditText>(R.id.et_search)?.postDelayed({ findViewById<EditText>(R.id.et_search)?.requestFocus() }, 150)
        } else {
            remoteView?.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        // Called unconditionally because remoteView is null whenever the camera was released.
        remoteView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        remoteView?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending one-second resume before the view is destroyed, so that callback can't
        // touch a released view.
        handler.removeCallbacksAndMessages(null)
        releaseRemoteViewForGun()
    }
    
}
