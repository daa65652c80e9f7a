/*
 * Adds or edits a cloud-box printer binding. initView loads a YunPrintData from the intent, or
 * starts an empty one, and every other method reads and changes that one object. Tapping the
 * printer field opens a QR scanner. onActivityResult takes the scanned device credentials and
 * getPrintListData then looks up the printer attached to the box. Tapping the type field loads
 * bill types into a drawer dialog through showShopPop. Confirm calls bindPrint, which sends a bind
 * request for a new record or an update for an existing one, and Constants.useYunCustomPrintType
 * picks the endpoint family in both cases.
 */
package com.talderia.simple_order.print

import android.Manifest
import android.content.Intent
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.permission.Permission
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.CustBean
import com.talderia.core.data.PrintListData
import com.talderia.core.data.YunPrintData
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.utils.AddStingUtils
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.scan.CaptureHwActivity
import com.uber.autodispose.AutoDispose
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/order/YunPrintCreateActivity")
class YunPrintCreateActivity<T> : BaseActivity(), View.OnClickListener {

    /**
     * Set in initView before the click listeners are registered, so every click handler and scan
     * result sees an initialised object.
     */
    lateinit var yunPrintData: YunPrintData
    var shopChoseDialog: BaseDrawerDialog? = null
    /**
     * Only getPrintListData sets this, to a printer with a supported driver type; it must be
     * non-null before a new binding can be saved.
     */
    var printListData: PrintListData? = null
    /**
     * Request code passed to the scanner and checked again in onActivityResult to recognise its
     * result.
     */
    val SCAN_REQUEST = 102
    override fun getLayoutId(): Int {
        return R.layout.activity_yun_create
    }

    override fun initData() {
        super.initData()
    }

    override fun initTitle() {
        super.initTitle();
        findViewById<TextView>(R.id.tv_title).text = "添加云盒打印机"
    }

    override fun initView() {
        super.initView()
        val parcelableExtra = intent.getParcelableExtra<YunPrintData>("yunPrintData")
        // A missing extra gives an empty record, which means add mode.
        yunPrintData = parcelableExtra ?: YunPrintData()
        // A non-empty id means edit mode, so the current printer name and bill type are shown on
        // screen.
        if (yunPrintData.id?.isNotEmpty() == true) {
            yunPrintData = parcelableExtra as YunPrintData
            findViewById<TextView>(R.id.tv_print_id).text = yunPrintData.printerName
            // In custom mode the record has a list of bill names joined for display; otherwise it
            // has one billName.
            if (Constants.useYunCustomPrintType)
                findViewById<TextView>(R.id.tv_type).text =
                    AddStingUtils().addStingLists(yunPrintData.billNames)
            else findViewById<TextView>(R.id.tv_type).text = yunPrintData.billName
        }
        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.tv_print_id).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_type).setOnClickListener(this)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
    }

    private fun bindPrint() {
        // Both credentials come only from a successful scan in onActivityResult, so this blocks
        // saving before a scan.
        if (yunPrintData.deviceId.isNullOrEmpty() || yunPrintData.deviceKey.isNullOrEmpty()) {
            ToastUtils.showToast("请先扫码配置打印机")
            return
        }
        // A new record also needs the printer found by getPrintListData; an edit with an id skips
        // this, because the update sends only the id plus store and type fields.
        if (yunPrintData.id.isNullOrEmpty() && printListData == null) {
            ToastUtils.showToast("当前未获取到打印机，请先连接打印机")
            return
        }
        showLoadingDialog()
        val map = HashMap<String, Any?>()
        map["storeId"] = yunPrintData.storeId
        map["storeName"] = yunPrintData.storeName
        // The same flag decides which keys go in the map and which endpoint gets called below, so
        // the two always match.
        if (Constants.useYunCustomPrintType) {
            map["billTypes"] = yunPrintData.billTypes
            map["billNames"] = yunPrintData.billNames
        } else {
            map["billType"] = yunPrintData.billType
            map["billName"] = yunPrintData.billName
        }
        val create = MyRetrofit.create
        // For example, an empty id sends bind with device and printer fields, while id "5" sends
        // update with map["id"] = "5" and no device fields.
        val flowable = if (yunPrintData.id.isNullOrEmpty())//新增
        {
            map["deviceId"] = yunPrintData.deviceId
            map["deviceKey"] = yunPrintData.deviceKey
            map["devicePort"] = printListData?.port
            map["driverName"] = printListData?.driver_name
            map["printerId"] = printListData?.id
            map["printerName"] = printListData?.printer_name
            if (Constants.useYunCustomPrintType)
                create.yunCustomPrintBind(map)
            else
                create.yunPrintBind(map)
        } else {
            map["id"] = yunPrintData.id
            if (Constants.useYunCustomPrintType)
                create.yunCustomPrintUpdate(map)
            else
                create.yunPrintUpdate(map)
        }

        // Success closes the screen; failure keeps it open with the server message so the user can
        // retry.
        flowable.compose(RxSchedulers.compose()).`as`(
            AutoDispose.autoDisposable(
                scopeProvider
            )
        ).subscribe({
            hideLoadingDialog()
            ToastUtils.showToast("保存成功")
            finish()
        }) {
            hideLoadingDialog()
            ToastUtils.showToast(it.message)
        }


    }

    private fun getPrintListData() {
        showLoadingDialog()
        // Cleared before the request so a failed, empty or unsupported result leaves no printer
        // from an earlier scan for bindPrint to use.
        printListData = null
        val map = HashMap<String, Any?>()
        map["deviceId"] = yunPrintData.deviceId ?: ""
        map["deviceKey"] = yunPrintData.deviceKey ?: ""
        val flowable = MyRetrofit.create.yunBindList(map).compose(RxSchedulers.compose())
        rxManager.subscribe(
            flowable.`as`(
                AutoDispose.autoDisposable(
                    scopeProvider
                )
            ).subscribe({
                hideLoadingDialog()
                if (it.isNullOrEmpty()) {
                    ToastUtils.showToast("云盒未连接打印机")
                    return@subscribe
                }
                // Only the first printer the box reports is looked at.
                val first = it.get(0)
                // Driver type "0" is refused but reported through printAdaptation, "2" is refused,
                // and any other value is accepted; in the first two cases printListData stays
                // null.
                when (first.driver_type) {
                    "0" -> {
                        ToastUtils.showToast("很抱歉，暂不支持该打印机，我们将尽快完成该打印机型号适配")
                        printAdaptation(first.id ?: "")
                    }
                    "2" -> {
                        ToastUtils.showToast("很抱歉，不支持该打印机")
                    }
                    else -> {
                        printListData = first
                        findViewById<TextView>(R.id.tv_print_id).text =
                            printListData?.printer_name
                    }
                }
            }) {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })

    }

    /**
     * Reports an unsupported printer for the current box and the user's phone; success needs no
     * action and only errors are shown.
     */
    private fun printAdaptation(printerId: String) {
        val map = HashMap<String, Any?>()
        map["deviceId"] = yunPrintData.deviceId ?: ""
        map["deviceKey"] = yunPrintData.deviceKey ?: ""
        map["phone"] = MUserManager.getPhoneNumber()
        map["printerId"] = printerId

        val flowable =
            MyRetrofit.create.printAdaptation(map).compose(RxSchedulers.compose())
        rxManager.subscribe(
            flowable.`as`(
                AutoDispose.autoDisposable(
                    scopeProvider
                )
            ).subscribe({

            }) {

                ToastUtils.showToast(it.message)
            })
    }

    /**
     * type 0 picks a store and any other value picks the bill template type; custom mode with a
     * non-zero type allows several choices, every other case allows one.
     */
    fun showShopPop(list: ArrayList<CustBean>, type: Int = 0) {
        val tvWarehouse = findViewById<TextView>(R.id.tv_shop)
        val tvType = findViewById<TextView>(R.id.tv_type)
        shopChoseDialog = BaseDrawerDialog(this)
        shopChoseDialog?.run {
            initDialog();
            if (type == 0) {
                setTitle("选择店铺")
            } else {
                setTitle("选择打印模板类型")
            }
            setGoneAdd()
            if (type != 0 && Constants.useYunCustomPrintType) {  //是为模板类型
                // The checked state starts from the current billTypes, and the toggle either sets
                // the given flag or flips the item's current one.
                initMoreAdapter(list,
                    { it.name ?: "" },
                    { it.isChecked == true },
                    (yunPrintData.billTypes ?: arrayListOf()) as ArrayList<String>,
                    { it.id },
                    { it, isChecked ->
                        if (isChecked != null) it?.isChecked = isChecked
                        else it?.isChecked = it?.isChecked != true
                    }, {
                        // The last callback rebuilds billTypes and billNames from the checked
                        // items in the same order, so index i of each list refers to the same
                        // template.
                        if (yunPrintData.billTypes == null) yunPrintData.billTypes = ArrayList()
                        else yunPrintData.billTypes?.clear()
                        if (yunPrintData.billNames == null) yunPrintData.billNames = ArrayList()
                        else yunPrintData.billNames?.clear()
                        it?.forEach {
                            yunPrintData.billTypes?.add(it.id ?: "")
                            yunPrintData.billNames?.add(it.name ?: "")
                        }
                        tvType.text = AddStingUtils().addStingLists(yunPrintData.billNames)
                    })
            } else {//切换
                initAdapter(list, { it.name ?: "" }, { //是否选中
                    // A blank stored id means no item is shown as selected; otherwise the item
                    // whose id equals the stored store or bill type id is selected.
                    if (type == 0) !TextUtils.isEmpty(yunPrintData.storeId) && yunPrintData.storeId == it.id
                    else !TextUtils.isEmpty(yunPrintData.billType) && yunPrintData.billType == it.id
                }, { _, it ->
                    if (type == 0) {
                        // Type 0 writes the store fields and other types write the single billType
                        // and billName, which bindPrint sends when custom mode is off.
                        tvWarehouse.text = it?.name
                        yunPrintData.storeId = it?.id.toString()
                        yunPrintData.storeName = it?.name.toString()
                    } else {
                        tvType.text = it?.name
                        yunPrintData.billType = it?.id.toString()
                        yunPrintData.billName = it?.name.toString()
                    }
                })
            }
            showDialog()
        }
    }

    //获取模板类型
    private fun getBillType() {
        val flowable =
            if (Constants.useYunCustomPrintType)
                // The custom and standard type lists come from different endpoints but map to
                // CustBean the same way below.
                MyRetrofit.create.getCustomBillType().compose(RxSchedulers.compose())
            else
                MyRetrofit.create.getBillType().compose(RxSchedulers.compose())
        rxManager.subscribe(
            flowable.`as`(
                AutoDispose.autoDisposable(
                    scopeProvider
                )
            ).subscribe(
                {
                    val typeList = ArrayList<CustBean>()
                    it?.forEach {
                        // Each item's code becomes the CustBean id that is later stored as the
                        // bill type, and its storeName becomes the label shown.
                        typeList.add(CustBean(it.code.toString(), it.storeName!!))
                    }
                    // Type 1 makes showShopPop treat the list as bill templates, not stores.
                    showShopPop(typeList, 1)
                },
                {
                    ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                })
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_type -> getBillType()
            R.id.tv_print_id -> {
                // An existing binding keeps its device, so the scanner is not opened in edit mode.
                if (yunPrintData.id?.isNotEmpty() == true) return //已创建的不让再编辑
                jumpCaptureActivity(this)
            }
            R.id.btn_confirm -> {
                bindPrint()
            }
        }
    }

    /**
     * Each reject message pairs by position with the permission above it.
     */
    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = [
            "app需请求相机权限提供拍照服务",
            "app需请求读写权限提供选择图片服务",
            "app需请求读写权限提供选择图片服务"
        ]
    )
    private fun jumpCaptureActivity(baseActivity: YunPrintCreateActivity<T>) {
        CaptureHwActivity.startForResult(baseActivity, SCAN_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results with the scanner's request code are handled; cancelled scans leave the
        // current credentials unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SCAN_REQUEST) {
                try {
                    // The scanned text is read as parameters, and its "token" value is
                    // Base64-decoded into text of the form deviceId:deviceKey.
                    val result = data?.getStringExtra("SCAN_RESULT")
                    val decode = Base64.decode(
                        MpsUtils.getParamsMap(result!!)["token"] as String,
                        Base64.DEFAULT
                    )
                    val str = String(decode)
                    // For example, decoded "abc:xyz" gives deviceId "abc" and deviceKey "xyz";
                    // text without a colon is rejected. A null scan result, a missing token or bad
                    // Base64 throws and ends up in the catch with the same message.
                    if (str.contains(":")) {
                        yunPrintData.deviceId = str.split(":")?.get(0)
                        yunPrintData.deviceKey = str.split(":")?.get(1)
                        findViewById<TextView>(R.id.tv_print_id).text = yunPrintData.deviceId
                        // With the new credentials in place, the box is asked which printer it
                        // has, and printListData is replaced.
                        getPrintListData()
                    } else ToastUtils.showToast("请扫描云打印机二维码")
                } catch (e: Exception) {
                    ToastUtils.showToast("请扫描云打印机二维码")
                }
            }
        }
    }
}
