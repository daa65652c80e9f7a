/*
 * Lists the Bluetooth printers bound to this device on the server and lets the user bind,
 * re-brand, annotate or unbind them. Binding starts from the action bar: a brand is picked first,
 * then permission, Bluetooth and GPS checks gate a scan that fills BluetoothChoseDialog from
 * bonded devices, BLE discovery and classic discovery broadcasts. Tapping a found device stops
 * scanning and connects over BLE or classic Bluetooth; on success a BindPrintData is posted and
 * the list reloads. The chosen brand is held in printTypeData between the brand dialog and the
 * bind, and the broadcast receiver only acts while the scan dialog is showing.
 */
package com.talderia.simple_order.print

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.synerel.dw.bluetoothprinterlib.BluetoothPrintManager
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils
import cn.synerel.dw.bluetoothprinterlib.buletooth.BtUtil
import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetooth
import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetoothAdapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.KVUtils
import com.peltafen.common.utils.LogUtil
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.base.HttpPSResponse
import com.talderia.core.constants.Constants
import com.talderia.core.data.BindPrintData
import com.talderia.core.data.PrintTypeDatas
import com.talderia.core.dialog.BluetoothChoseDialog
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.ChosePrinterTypeDialog
import com.talderia.core.dialog.PSEditDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.PowerUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

import io.reactivex.Flowable

import java.util.ArrayList
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/order/BindPrintListActivity")
class BindPrintListActivity : BaseActivity() {

    /**
     * Request codes passed to startActivityForResult when asking the system to enable Bluetooth,
     * open location settings or open Bluetooth settings.
     */
    val ENABLE_BT = 3
    val ENABLE_GPS = 4
    val BLUE_SYS_CODE = 224

    /**
     * Shows the server's bound-printer list; created in initRecyclerView and refilled by
     * getPrintData.
     */
    var adapter: PrintBluetoothListAdapter? = null

    /**
     * Created lazily on the first showBLDialog and then reused, so later scans clear and refill
     * the same dialog instead of building a new one.
     */
    var bluetoothChoseDialog: BluetoothChoseDialog? = null

    /**
     * Holds only a non-empty brand list from the server; loadPrinterTypes hands out copies so that
     * callers setting isDefault never touch these objects.
     */
    private var cachedPrinterTypes: List<PrintTypeDatas>? = null

    /**
     * Brand picked for a new binding; set in chosePrintType before the scan starts and read by
     * afterBindSuccess when the record is built.
     */
    var printTypeData: PrintTypeDatas? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_bind_print
    }

    override fun initData() {
        super.initData()
        // Calls KVUtils remove with the device-list key from PrintWifiUtils before the screen
        // loads its list.
        val deviceListKey = PrintWifiUtils.getDeviceListKey()
        KVUtils.get().remove(deviceListKey, deviceListKey)
    }

    override fun initView() {
        super.initView()
        // The list and its refresh handler must exist before getPrintData, because its success
        // callback fills the adapter.
        initRecyclerView()
        findViewById<TextView>(R.id.action_bar).setOnClickListener {
            // Called with no record, so the picked brand starts a new binding instead of editing
            // an existing one.
            chosePrintType()
        }
        getPrintData()
    }

    fun bindPrintAfterTypeChose() {
        try {
            // Builds a brand-model string such as "Brand-Model" to look up in
            // Constants.SPECIAL_DEVICE; a match skips the permission and GPS checks and opens the
            // scan dialog directly.
            val name = "${Build.BRAND}-${Build.MODEL}"
            if (Constants.SPECIAL_DEVICE.contains(name)) {
                showBLDialog()
            } else {
                // From Android 12 (S) the runtime Bluetooth scan and connect permissions are
                // needed as well, so a different @Permission set is requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    searchDevicesMore()
                } else {
                    searchDevices()
                }
            }
        } catch (thr: Throwable) {
        }
    }

    private fun initRecyclerView() {
        findViewById<SwipeRefreshLayout>(R.id.srl_list).setOnRefreshListener {
            getPrintData()
        }
        val dp1 = UIUtils.getDimens(GlobalApplication.getContext(), R.dimen.line_size)
        val decoration = DefaultSpaceItemDecoration(dp1)
        findViewById<RecyclerView>(R.id.rv_list)!!.addItemDecoration(decoration)
        findViewById<RecyclerView>(R.id.rv_list)!!.layoutManager = LinearLayoutManager(mContext)
        adapter = PrintBluetoothListAdapter()
        adapter?.setEmptyView(R.layout.mps_page_empty, findViewById<RecyclerView>(R.id.rv_list))
        // Each row forwards clicks on its delete, remark and brand views here; position indexes
        // the adapter's current data.
        adapter?.setOnItemChildClickListener { adapter, child, position ->
            val data = adapter.data[position] as BindPrintData
            when (child.id) {
                R.id.tv_delete -> {
                    // Unbinding needs a confirmation first; only the OK button calls unBindPrint.
                    PSMsgDialog(mContext).setTitle_2("温馨提示")
                        .setMsg("是否解除绑定")
                        .setBtnOkListener_2(object : BtnMsgOkListener {
                            override fun onBtnOkClick() {
                                unBindPrint(data)
                            }
                        }).show()
                }

                R.id.tv_remark -> {
                    remarkPrint(data)
                }

                R.id.tv_print_type -> {
                    // Passing the row's record makes the brand dialog edit that record instead of
                    // starting a scan.
                    chosePrintType(data)
                }
            }
        }
        findViewById<RecyclerView>(R.id.rv_list)!!.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered in onStart and unregistered in onDestroy, together with
        // stopping both scans.
        BtUtil.registerBluetoothReceiver(mBtReceiver, this)
    }

    override fun onDestroy() {
        stopScan()
        BtUtil.unregisterBluetoothReceiver(mBtReceiver, this)
        super.onDestroy()
    }

    /**
     * Adds a discovered device to the scan dialog when it has a Bluetooth class, BtUtil accepts it
     * as a printer and it is not already listed; the Boolean result is false on every path, so
     * callers only rely on the side effect.
     */
    private fun afterFindDevice(
        device: BluetoothDevice?, fromBle: Boolean = false
    ): Boolean {
        if (!BtUtil.checkBluetoothConnectPermission()) return false
        // A device with no Bluetooth class is dropped before the printer check.
        if (device?.bluetoothClass == null)
            return false
        val isBluetoothPrinter = BtUtil.isBluetoothPrinter(device, fromBle)
        if (!isBluetoothPrinter)
            return false
        val data = bluetoothChoseDialog?.data
        // contains relies on BluetoothDevice equality, so a device reported by BLE discovery,
        // classic discovery and the bonded list appears once.
        if (data == null || !data.contains(device)) {
            Log.i(
                "->>-",
                "afterFindDevice: ${device.name} ${device.address} ${device.bluetoothClass} ${device.hashCode()}"
            )
            bluetoothChoseDialog?.addData(device)
        }
        return false
    }

    @Permission(
        permissions = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION],
        rejects = ["app需请求位置权限提供蓝牙搜索服务"]
    )
    private fun searchDevices() {
        afterLocation()
    }

    @Permission(
        permissions = [
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ], rejects = ["app需请求位置权限提供蓝牙搜索服务"]
    )
    private fun searchDevicesMore() {
        afterLocation()
    }

    /**
     * Each failed check starts its own fix (enable Bluetooth, request connect permission, open
     * location settings) and returns, so the scan dialog only opens once all three pass and the
     * user starts again.
     */
    private fun afterLocation() {
        if (BtUtil.isOpen() == false) {
            openBT()
            return
        }
        if (BtUtil.checkBluetoothConnectPermission() == false) {
            BtUtil.connectBluePermission()
            return
        }

        //GPS未打开弹出提示框开启gps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PowerUtils.isGPSAvailable(this)) {
                openGPS()
                return
            }
        }

        // The BLE adapter is opened before the dialog because showBLDialog immediately starts BLE
        // discovery through KmBlebluetooth.
        KmBlebluetooth.getInstance().openBluetoothAdapter()
        showBLDialog()
    }

    /**
     * 判断GPS是否打开，若没打开，跳转到定位设置界面
     */
    fun openGPS() {
        // Below Android M nothing is launched; result code ENABLE_GPS tags the return from
        // location settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PowerUtils.isGPSAvailable(this)) {
                //未打开位置开关，可能导致定位失败或定位不准，提示用户或做相应处理
                val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivityForResult(locationIntent, ENABLE_GPS)
            }
        }
    }

    fun openBT() {
        if (BtUtil.isOpen() == false) {
            // Without the connect permission the enable request is not sent and the method returns
            // quietly.
            if (BtUtil.checkBluetoothConnectPermission() == false)
                return
            startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                ENABLE_BT
            )
        }
    }

    fun showBLDialog() {
        if (bluetoothChoseDialog == null) {
            bluetoothChoseDialog = BluetoothChoseDialog(this, null)
        }
        // Clears any error marker left on an item by an earlier failed connect before the dialog
        // is shown again.
        bluetoothChoseDialog?.endItemError()
        // The listener is replaced on every call, so the callbacks always use the current activity
        // state.
        bluetoothChoseDialog?.setBtnOkListener_2(object : BluetoothChoseDialog.BtnListener {

            override fun onBtnOkClick(pos: Int, data: BluetoothDevice) {
                if (BtUtil.checkBluetoothConnectPermission() == false)
                    return
                // Scanning is stopped before connecting, as the next steps depend on the chosen
                // device alone.
                scanLeDevice(false)
                bluetoothChoseDialog?.startItemSearch(pos)
                BluetoothPrintManager.getInstance()
                    .clearCacheBoundPrinterInfo(GlobalApplication.getContext())
                // BtUtil.isBlePrinter chooses the route: BLE devices connect through
                // KmBlebluetooth by address, others through BluetoothPrintManager on a background
                // thread.
                if (BtUtil.isBlePrinter(data)) {
                    LogUtil.d("--->--  连接BLE设备--- " + data.name)
                    connectBLEDevice(data, pos)
                } else {
                    LogUtil.d("--->--  连接经典蓝牙设备--- " + data.name)
                    connectBTDevice(data, pos)
                }
            }

            override fun onRefreshClick() {
                // A refresh clears the dialog list and runs the full scan again.
                scanLeDevice(true)
            }

            override fun onBtnDismissClick() {
                bluetoothChoseDialog?.dismiss()
                scanLeDevice(false)
            }

            // Opens the system Bluetooth settings; a failure to start that screen is ignored.
            override fun onErrorClick() {
                try {
                    startActivityForResult(
                        Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                        BLUE_SYS_CODE
                    )
                } catch (ignore: Exception) {
                }
            }
        })?.show()
        // The scan starts after show so results arrive in a visible dialog; mBtReceiver drops
        // broadcasts while the dialog is hidden.
        scanLeDevice(true)
    }

    /**
     * Connects by address; both library callbacks switch to the UI thread before touching the
     * dialog, toasting or starting the server call.
     */
    private fun connectBLEDevice(data: BluetoothDevice, pos: Int) {
        KmBlebluetooth.getInstance()
            .getConnectDeviceWithAddress(data.address, object : KmBlebluetoothAdapter() {
                override fun connectSuccess() {
                    super.connectSuccess()
                    ThreadUtils.runOnUiThread {
                        afterBindSuccess(data)
                    }
                }

                override fun connectError() {
                    super.connectError()
                    ThreadUtils.runOnUiThread {
                        bluetoothChoseDialog?.endSearch()
                        bluetoothChoseDialog?.endItemSearch()
                        // pos is the tapped row, so only that item is marked as failed.
                        bluetoothChoseDialog?.startItemError(pos)
                        ToastUtils.showToast("连接失败，请检查设备状态")
                    }
                }
            })
    }


    /**
     * With enable true, clears the dialog and fills it from three sources: bonded devices right
     * away, BLE results through afterFindDevice(..., true), and classic results through
     * ACTION_FOUND in mBtReceiver; with enable false it stops both scans.
     */
    private fun scanLeDevice(enable: Boolean) {
        if (BtUtil.checkBluetoothConnectPermission() == false)
            return
        if (enable) {
            bluetoothChoseDialog?.let {
                bluetoothChoseDialog!!.cleanData()
                bluetoothChoseDialog!!.startSearch()
            }
            val bondedDevices = BluetoothAdapter.getDefaultAdapter().bondedDevices
            if (bondedDevices.isNotEmpty()) {
                for (device in bondedDevices) {
                    // Bonded devices skip afterFindDevice and are listed only when their device
                    // class equals 0x0680 or BluetoothClass.Device.Major.UNCATEGORIZED.
                    if ((device.bluetoothClass != null
                                && device.bluetoothClass.deviceClass == 0x0680)
                        || (device.bluetoothClass != null && device.bluetoothClass.deviceClass == BluetoothClass.Device.Major.UNCATEGORIZED)
                    ) {
                        bluetoothChoseDialog?.addData(device)
                    }
                }
            }
            KmBlebluetooth.getInstance().startBluetoothDevicesDiscovery(object :
                KmBlebluetoothAdapter() {
                override fun findDevice(bluetoothDevice: BluetoothDevice) {
                    super.findDevice(bluetoothDevice)
                    println("BLE发现新设备" + MpsUtils.getDeviceName(bluetoothDevice))
                    afterFindDevice(bluetoothDevice, true)
                }

                // End of the BLE scan ends the dialog's searching state; the classic scan does the
                // same through ACTION_DISCOVERY_FINISHED.
                override fun scanEnd() {
                    super.scanEnd()
                    bluetoothChoseDialog?.endSearch()
                }
            })
            // Starts classic discovery, whose results arrive as broadcasts to mBtReceiver.
            BtUtil.searchDevices(BluetoothAdapter.getDefaultAdapter())
        } else {
            stopScan()
        }
    }

    /**
     * Stops both the BLE discovery and the classic discovery; also called from onDestroy so no
     * scan outlives the screen.
     */
    fun stopScan() {
        //停止外围设备搜索
        KmBlebluetooth.getInstance().stopBluetoothDevicesDiscovery()
        BtUtil.cancelDiscovery(BluetoothAdapter.getDefaultAdapter())
    }

    /**
     * connectDevice runs on a background thread; a non-null result counts as success and null as
     * failure, and both outcomes are handled back on the UI thread.
     */
    private fun connectBTDevice(data: BluetoothDevice, pos: Int) {
        ThreadUtils.runOnBackThread {
            BluetoothPrintManager.getInstance().connectDevice(
                data, GlobalApplication.getContext()
            )?.let {
                ThreadUtils.runOnUiThread {
                    afterBindSuccess(data)
                }
            } ?: run {
                ThreadUtils.runOnUiThread {
                    bluetoothChoseDialog?.endSearch()
                    bluetoothChoseDialog?.endItemSearch()
                    bluetoothChoseDialog?.startItemError(pos)
                    ToastUtils.showToast("连接失败，请检查设备状态")
                }
            }
        }
    }


    /**
     * Handles classic discovery and bonding broadcasts, but only with the connect permission and
     * while the scan dialog exists and is showing.
     */
    private val mBtReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!BtUtil.checkBluetoothConnectPermission())
                return
            if (intent.action == null)
                return
            if (bluetoothChoseDialog == null)
                return
            if (bluetoothChoseDialog!!.isShowing == false)
                return
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {//搜索到新设备
                    var device: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    afterFindDevice(device)
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {//搜索结束
                    bluetoothChoseDialog?.endSearch()
                }

                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    //配对成功，直接连接
                    if (device != null && device.bondState == BluetoothDevice.BOND_BONDED) {
                        // A device that just finished bonding is connected at once; its row is
                        // found with indexOf, and -1 is passed when the device is not in the list.
                        connectBTDevice(device, bluetoothChoseDialog?.data?.indexOf(device) ?: -1)
                    } else if (device != null && device.bondState == BluetoothDevice.BOND_NONE) {
                        ToastUtils.showToast("配对失败，请重试")
                        bluetoothChoseDialog?.endSearch()
                    }
                }
            }
        }
    }

    /**
     * Builds the binding from this phone's pseudo-ID, the device address and display name plus the
     * brand from printTypeData, then posts it.
     */
    private fun afterBindSuccess(data: BluetoothDevice) {
        if (BtUtil.checkBluetoothConnectPermission() == false)
            return
        bluetoothChoseDialog?.endSearch()
        bluetoothChoseDialog?.endItemSearch()
        val bindData = BindPrintData(
            printDeviceId = AppUtils.getUniquePsuedoID(),
            connectionString = data.address,
            printDeviceName = MpsUtils.getDeviceName(data)
        )
        bindData.printerType = printTypeData?.id
        bindData.printerTypeStr = printTypeData?.name
        // The record is posted before the address check, so the server call happens on both
        // branches; the record has no id, so bindPrintData takes the add path.
        bindPrintData(bindData)
        if (!data.address.isNullOrEmpty()) {
            BluetoothPrintManager.getInstance().saveDeviceType(GlobalApplication.getContext(), data)
            ToastUtils.showToast("连接成功")
            bluetoothChoseDialog?.dismiss()
            // When the multi_bluetooth config check passes, the BLE adapter is closed after
            // binding.
            if (MpsUtils.hasConfigCheck("multi_bluetooth"))
                KmBlebluetooth.getInstance().closeBluetoothAdapter()
        } else {
            ToastUtils.showToast("连接失败，请检查设备状态")
        }
    }

    /**
     * Loads the bindings for this phone by its pseudo-ID; success and error both stop the
     * pull-to-refresh spinner and hide the loading dialog.
     */
    private fun getPrintData() {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getBluetoothDeviceList(AppUtils.getUniquePsuedoID())
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ it ->
                    findViewById<SwipeRefreshLayout?>(R.id.srl_list)?.isRefreshing = false
                    hideLoadingDialog()
                    adapter?.setNewData(it)
                }, {
                    findViewById<SwipeRefreshLayout?>(R.id.srl_list)?.isRefreshing = false
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * A record without an id is sent to the add path and one with an id to the edit path; on
     * success the list is reloaded so the screen shows the server's state.
     */
    fun bindPrintData(bindData: BindPrintData?) {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.blueToothDeviceAdd(
                if (bindData?.id.isNullOrEmpty()) "/base/v1/bluetoothPrintDevices" else "base/v1/bluetoothPrintDevices/edit",
                bindData
            ).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ response: HttpPSResponse<*> ->
                    hideLoadingDialog()
                    getPrintData()
                }) { e: Throwable ->
                    hideLoadingDialog()
                    ToastUtils.showToast(e.message)
                }
        )
    }

    /**
     * The remark is written into the row's record before posting, so the edit path is used because
     * a listed record carries its id.
     */
    private fun remarkPrint(bindData: BindPrintData?) {
        PSEditDialog(mContext).setTitle("备注")
            .setEditTextValue(bindData?.remark)
            .setBtnOkListener_2(object : PSEditDialog.BtnListener {
                override fun onBtnOkClick(data: String, useInt: Boolean) {
                    bindData?.remark = data
                    bindPrintData(bindData)
                }
            })
            .show()
    }

    /**
     * Binds one bound-printer row and registers the brand, remark and delete views for the
     * child-click listener set up in initRecyclerView.
     */
    class PrintBluetoothListAdapter :
        BaseQuickAdapter<BindPrintData, BaseViewHolder>(R.layout.item_bluetooth_print, null) {
        override fun convert(baseViewHolder: BaseViewHolder, item: BindPrintData) {
            // The default badge follows item.isDefault, with null treated as false.
            baseViewHolder.setGone(R.id.tv_default, item.isDefault ?: false)
            baseViewHolder.setText(R.id.tv_name, "打印机名称: ${item.printDeviceName}")
            baseViewHolder.setText(R.id.tv_id, "设备ID: ${item.printDeviceId}")
            baseViewHolder.setText(R.id.tv_print_type, "品牌: ${item.printTypeNameStr}")
            baseViewHolder.setText(R.id.tv_remark, "备注: ${item.remarkStr}")
            baseViewHolder.addOnClickListener(R.id.tv_print_type)
            baseViewHolder.addOnClickListener(R.id.tv_remark)
            baseViewHolder.addOnClickListener(R.id.tv_delete)
        }
    }

    /**
     * Unbinds by the record's server id, toasts the result and reloads the list on success.
     */
    fun unBindPrint(data: BindPrintData?) {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.printUnBind(data?.id)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ response: HttpPSResponse<*> ->
                    hideLoadingDialog()
                    ToastUtils.showToast(
                        GlobalApplication.getContext(),
                        "解绑成功"
                    )
                    getPrintData()
                }) { e: Throwable ->
                    hideLoadingDialog()
                    ToastUtils.showToast(
                        GlobalApplication.getContext(),
                        e.message
                    )
                }
        )
    }

    /**
     * Loads brands, marks one as preselected and opens ChosePrinterTypeDialog; with a record the
     * pick edits that record, without one it is stored in printTypeData and the bind scan starts.
     */
    private fun chosePrintType(data: BindPrintData? = null) {
        showLoadingDialog()
        rxManager.subscribe(
            loadPrinterTypes().compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ choseList ->
                    hideLoadingDialog()
                    // Example: currentId "3" with ids ["1","3"] marks only "3"; a null or empty
                    // currentId marks index 0; a currentId not in the list marks none.
                    val currentId = data?.printerType
                    choseList.forEachIndexed { index, item ->
                        item.isDefault = if (item.id == currentId) true
                        else currentId.isNullOrEmpty() && index == 0
                    }
                    //选择打印类型
                    ChosePrinterTypeDialog(mContext, choseList, { pos ->
                        val datas = choseList[pos]//选择打印类型
                        if (data != null) {
                            data.printerType = datas.id
                            data.printerTypeStr = datas.name
                            bindPrintData(data)
                        } else {
                            printTypeData = datas
                            bindPrintAfterTypeChose()
                        }
                    }).show()
                }) {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
    }

    /**
     * Serves the cached list when there is one; otherwise fetches brands from the server, falling
     * back to Constants.printTypeList when the result is empty or the request fails.
     */
    private fun loadPrinterTypes(): Flowable<ArrayList<PrintTypeDatas>> {
        cachedPrinterTypes?.let { cache ->
            return Flowable.just(copyPrinterTypes(cache))
        }
        return MyRetrofit.create
            .getPrinterBrandList()
            .map { brands ->
                val typeList = brands
                    .mapNotNull { brand ->
                        val brandId = brand.printerType
                        // Blank names count as missing, so such a brand is dropped.
                        val brandName = brand.printerTypeName?.takeIf { it.isNotBlank() }
                        // Example: brands (2,"A"), (0,"B"), (2,"C"), (5,"  ") give one entry, id
                        // "2" named "A": id 0 fails the > 0 test, the blank name is dropped, and
                        // distinctBy keeps the first "2".
                        if (brandId != null && brandId > 0 && brandName != null) {
                            PrintTypeDatas(brandId.toString(), brandName)
                        } else null
                    }
                    .distinctBy { it.id }
                    .let(::ArrayList)

                // only a non-empty list from the server is cached; the built-in list is used as fallback
                if (typeList.isNotEmpty()) {
                    // Only a non-empty server list is cached; a fallback result is not, so the
                    // next call asks the server again.
                    cachedPrinterTypes = typeList
                    copyPrinterTypes(typeList)
                } else {
                    copyPrinterTypes(Constants.printTypeList)
                }
            }
            .onErrorReturn {
                // Any request or mapping error also yields the built-in list, so the brand dialog
                // still opens.
                copyPrinterTypes(Constants.printTypeList)
            }
    }

    /**
     * Returns new PrintTypeDatas objects carrying id, name and isDefault, so the isDefault changes
     * in chosePrintType never reach the cache or Constants.printTypeList.
     */
    private fun copyPrinterTypes(printerTypes: List<PrintTypeDatas>): ArrayList<PrintTypeDatas> {
        return printerTypes.map { dataItem ->
            PrintTypeDatas(dataItem.id, dataItem.name, dataItem.isDefault)
        }.let(::ArrayList)
    }

}
