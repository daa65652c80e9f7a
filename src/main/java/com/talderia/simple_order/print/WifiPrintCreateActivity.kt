/*
 * Adds or edits a cloud printer binding on a form seeded from an optional BindPrintData intent
 * extra. wifiData is the shared state: the brand chooser writes the brand into it, the scan result
 * writes the device id and name, and bindPrint reads it when saving. Saving requires a device id.
 * When the record has no id, bindPrint calls the bind endpoint; otherwise it calls the edit
 * endpoint with the id. Success shows a toast and closes the screen, and failure shows the error
 * message.
 */
package com.talderia.simple_order.print

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.permission.Permission
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.BindPrintData
import com.talderia.core.dialog.choice.BaseSingleChoiceDialog
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.scan.CaptureHwActivity
import com.uber.autodispose.AutoDispose
import io.reactivex.functions.Consumer

//添加WiFi打印机
class WifiPrintCreateActivity : BaseActivity(), View.OnClickListener {
    /**
     * After initView, this is never null, because a missing extra is replaced with an empty
     * BindPrintData.
     */
    var wifiData: BindPrintData? = null // 打印机数据
    /**
     * Request code that ties the scanner's result back to this screen in onActivityResult.
     */
    val SCAN_REQUEST: Int = 102

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi_create
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "添加云打印机"
    }

    override fun initView() {
        super.initView()
        // A present extra means an existing binding is being edited.
        wifiData = intent.getParcelableExtra("wifiData") ?: BindPrintData()
        // Keeps the layout's placeholder text when there is no device name yet.
        if (wifiData?.printDeviceName.isNullOrEmpty().not()) {
            findViewById<TextView>(R.id.tv_scan).text = wifiData?.printDeviceName
        }
        findViewById<EditText>(R.id.et_remarks).setText(wifiData?.remark ?: "")

        findViewById<TextView>(R.id.tv_type).text = "快麦打印机"

        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.tv_type).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_scan).setOnClickListener(this)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
    }

    //添加/编辑打印机
    private fun bindPrint() {
        showLoadingDialog()
        // Values may be null, for example a missing name, so the map accepts Any?.
        val mutableMapOf = hashMapOf<String, Any?>()
        mutableMapOf["printDeviceId"] = wifiData?.printDeviceId
        mutableMapOf["printDeviceName"] = wifiData?.printDeviceName
        mutableMapOf["remark"] = findViewById<EditText>(R.id.et_remarks).text.toString()

        // A null or empty id means the record was never saved on the server, so it is created.
        // Otherwise the edit call must also carry the id.
        val flowable = if (wifiData?.id.isNullOrEmpty()) {
            MyRetrofit.create.wifiPrintBind("/base/v1/cloudPrintDevice/bind", mutableMapOf)
        } else {
            mutableMapOf["id"] = wifiData?.id
            MyRetrofit.create.wifiPrintBind("/base/v1/cloudPrintDevice/edit", mutableMapOf)
        }

        // AutoDispose ties the request to this screen's scope. Both result paths hide the loading
        // dialog.
        rxManager.subscribe(
            flowable.compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(Consumer {
                    hideLoadingDialog()
                    ToastUtils.showToast("保存成功")
                    finish()
                }, Consumer {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_type -> {
                //选择打印机品牌
                chosePrintType()
            }
            R.id.tv_scan -> {//扫码
                jumpCaptureActivity(this)
            }

            R.id.btn_confirm -> { //保存
                // The device id only comes from the intent data or a successful scan.
                if (wifiData?.printDeviceId.isNullOrEmpty()) {
                    ToastUtils.showToast("请绑定云打印机")
                    return
                }
                bindPrint()
            }
        }
    }

    //选择打印机品牌
    private fun chosePrintType() {
        val tvView = findViewById<TextView>(R.id.tv_type)
        val dialog = BaseSingleChoiceDialog(mContext)
        dialog.initDialog()
        dialog.setTitle("选择打印机品牌")
        // The preselected entry is the list item flagged isDefault. A click stores the brand id
        // and name on wifiData and shows the name.
        dialog.initAdapter(Constants.printWifiTypeList, itemContent = { it.name },
            itemIsSelect = { it.isDefault == true },
            itemClickListener = { _, datas ->
                wifiData?.printerType = datas?.id
                wifiData?.printerTypeStr = datas?.name
                tvView?.text = datas?.name
            })
        dialog.showDialog()
    }

    /**
     * Each rejection message pairs by position with the permission above it.
     */
    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    private fun jumpCaptureActivity(baseActivity: WifiPrintCreateActivity) {
        CaptureHwActivity.startForResult(baseActivity, SCAN_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans and other request codes leave the form unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == SCAN_REQUEST) {
            // A missing extra becomes an empty string, so the check below covers both cases.
            val result: String = data?.getStringExtra("SCAN_RESULT") ?: ""
            if (result.isNullOrEmpty()) {
                ToastUtils.showToast("请扫描云打印机序列号")
                return
            }
            // The scanned serial serves as both the device id and its display name.
            wifiData?.printDeviceId = result
            wifiData?.printDeviceName = result
            findViewById<TextView>(R.id.tv_scan).text = result
        }
    }
}
