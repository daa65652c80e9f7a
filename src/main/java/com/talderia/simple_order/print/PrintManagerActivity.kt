/*
 * Shows a print settings screen whose rows each open a separate printer or template screen, with
 * two template rows hidden unless a permission check passes. A second path turns a picked image
 * into a print request. An image picker started with REQUEST_PICK returns to onActivityResult, and
 * decodeBitmap then scans the image for a QR code off the main thread. A match on the expected
 * domain goes to getPrintDetailData, which sends it to the Wi-Fi print library and prints the code
 * over Bluetooth when the library calls back.
 */
package com.talderia.simple_order.print

import android.Manifest
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintQrcodeUtils
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils

import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.permission.Permission
import com.peltafen.utils.utils.BitmapUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.imagechose.ImageSelector
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/order/PrintManagerActivity")
class PrintManagerActivity: BaseActivity(), View.OnClickListener {
    /**
     * Request code shared by chosePhoto and onActivityResult; only results carrying it are
     * decoded.
     */
    private val REQUEST_PICK = 101
    /**
     * Read once when the activity is constructed, so the template rows' visibility stays fixed for
     * this instance.
     */
    val hasTemplateConfig= MpsUtils.hasPermissionCheck("appDispose_500004")
    protected override fun getLayoutId(): Int {
        return R.layout.activity_print_manager
    }
    var isSysBack = false
    protected override fun initData() {
        super<BaseActivity>.initData()
    }

    protected override fun initTitle() {
        super<BaseActivity>.initTitle()
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "打印设置"
    }

    protected override fun initView() {
        super<BaseActivity>.initView()
        initListener()
    }
    /**
     * Visibility is set before the listeners are attached; a row set to GONE still has its
     * listener but cannot be tapped.
     */
    private fun initListener(){
        findViewById<LinearLayout>(R.id.ll_bluetooth_template)
            .setVisibility(if (hasTemplateConfig) View.VISIBLE else View.GONE)
        findViewById<LinearLayout>(R.id.ll_yun_template)
            .setVisibility(if (hasTemplateConfig) View.VISIBLE else View.GONE)
        findViewById<LinearLayout>(R.id.ll_bluetooth_template).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_bluetooth_connect).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_yun_connect).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_express_template).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_yun_template).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_auto_print).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_wifi_connect).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_set_def).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_local_ip_config).setOnClickListener(this)
    }
    /**
     * Each row id maps to one destination: the Bluetooth template row goes through JumpUtil, while
     * the others start activities directly. A null view or any other id does nothing.
     */
    override fun onClick(p0: View?) {
        when(p0?.id){
            R.id.ll_bluetooth_template -> JumpUtil.jumpBluetoothPrintList()
            R.id.ll_bluetooth_connect -> startActivity(Intent(mContext, BindPrintListActivity::class.java))
            R.id.ll_yun_connect -> startActivity(Intent(mContext, YunPrintListActivity::class.java))
            R.id.ll_express_template -> startActivity(Intent(mContext, ElectronPrintListActivity::class.java))
            R.id.ll_yun_template -> startActivity(Intent(mContext, YunTemplateListActivity::class.java))
            R.id.ll_auto_print -> startActivity(Intent(mContext, AutoPrintListActivity::class.java))
            R.id.ll_wifi_connect -> startActivity(Intent(mContext, WifiPrintListActivity::class.java))
            R.id.ll_set_def -> startActivity(Intent(mContext, SetDefaultPrinterListActivity::class.java))
            R.id.ll_local_ip_config -> startActivity(Intent(mContext, PrintIPConfigActivity::class.java))
        }
    }
    /**
     * Opens the picker for one cropped image without preview; the chosen path comes back through
     * onActivityResult under REQUEST_PICK.
     */
    @Permission(permissions = [Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE], rejects = ["app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"])
    private fun chosePhoto() {
        ImageSelector.builder().setViewImage(false)
                .setCrop(true)
                .setMaxSelectCount(1)
                .start(this, REQUEST_PICK)
    }
    private fun getPrintDetailData(qrString: String) {
        val request = PrintWifiRequest()
        request.printQrCode = qrString
        // The library drives the loading dialog through the listener callbacks, so this method
        // does not show or hide it itself.
        PrintWifiUtils.getPrintDetailData(mContext, scopeProvider, rxManager, 1, request, object : PrintMultipleListener {
            override fun showLoading() {
                showLoadingDialog()
            }

            override fun hideLoading() {
                hideLoadingDialog()
            }

            // Prints the same scanned string that was sent in the request.
            override fun printBluetoothAfter() {
                PrintQrcodeUtils.printQrCode(qrString)
            }
        })
    }
    /**
     * Cancelled picks and other request codes are ignored.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            decodeBitmap(intent)
        }
    }

    /**
     * Runs in lifecycleScope, so the work is tied to this activity's lifecycle; the loading dialog
     * covers only the decode and is hidden before the result is checked.
     */
    fun decodeBitmap(intent: Intent?){
        lifecycleScope.launch {
            showLoadingDialog()
            val decode = withContext(Dispatchers.IO){
                // Only the first selected path is used; a missing extra falls back to an empty
                // path.
                val srcStr = intent?.getStringArrayListExtra("select_result")?.get(0) ?: ""
                val bitmap = BitmapUtils.getSmallBitmap(srcStr)
                val hmsScans: Array<HmsScan>? = ScanUtil.decodeWithBitmap(mContext, bitmap, HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create())
                // Only the first scan result counts, and it must have non-empty original text;
                // otherwise the block yields an empty string.
                if (hmsScans != null && hmsScans.isNotEmpty() && hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].originalValue)) {
                    hmsScans[0].showResult
                } else "" //二维码内容
            }
            hideLoadingDialog()
            // Anything without the expected domain, including an empty result, shows a toast
            // instead of sending a request.
            if(decode.contains("weixin.qq.com")){
                getPrintDetailData(decode)
            }else{
                ToastUtils.showToast("请选择微信登录二维码")
            }
        }
    }

    protected override fun onDestroy() {
        super<BaseActivity>.onDestroy()
    }
}
