/*
 * Bluetooth helpers for the printer screens: adapter state, device lookup by address, permission
 * checks and requests for API 31 and up, classic discovery and its broadcast receiver, and
 * deciding whether a found device can be a printer. Connection and BLE-type questions are passed
 * to BluetoothPrintManager, which answers from its socket and its saved per-name device types.
 * registerBluetoothReceiver and unregisterBluetoothReceiver must be called in pairs on the same
 * context.
 */
package cn.synerel.dw.bluetoothprinterlib.buletooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import cn.synerel.dw.bluetoothprinterlib.BluetoothPrintManager
import com.blankj.utilcode.util.PermissionUtils
import com.peltafen.common.GlobalApplication

/**
 * Lint's permission warnings are silenced for the whole object, so callers must hold the scan and
 * connect permissions before calling the discovery helpers on API 31 and up.
 */
@SuppressLint("MissingPermission")
object BtUtil {

    /** 蓝牙是否已开启；设备没有蓝牙时为 false */
    fun isOpen(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    fun getBluetoothDevice(address: String?): BluetoothDevice? {
        // getRemoteDevice throws on a malformed address, so null and invalid addresses return null
        // first.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null
        return BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(address)
    }

    /** 经典蓝牙打印连接（RFCOMM）是否连着该地址 */
    fun isConnected(address: String?): Boolean =
        BluetoothPrintManager.getInstance().isRfcommConnectedTo(address)

    /** 低功耗蓝牙（BLE）设备 */
    fun isBlePrinter(device: BluetoothDevice): Boolean = device.type == BluetoothDevice.DEVICE_TYPE_LE

    /** 按连接时记录的设备类型（[BluetoothPrintManager.saveDeviceType]）判断该名称的打印机是否为 BLE */
    fun isBlePrinter(deviceName: String?): Boolean =
        BluetoothPrintManager.getSavedDeviceType(GlobalApplication.getContext(), deviceName) == BluetoothDevice.DEVICE_TYPE_LE

    /**
     * 搜索到的设备是否可作打印机：BLE 搜索结果需有名称；经典蓝牙需为影像类（含打印机）或未分类设备
     */
    fun isBluetoothPrinter(device: BluetoothDevice, fromBle: Boolean): Boolean {
        // BLE scan results need only a non-empty name.
        if (fromBle) return !device.name.isNullOrEmpty()
        // A classic device that reports no class is rejected; phones, audio and other major
        // classes are rejected below.
        val deviceClass = device.bluetoothClass ?: return false
        return deviceClass.majorDeviceClass == BluetoothClass.Device.Major.IMAGING
                || deviceClass.majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED
    }

    /** Android 12 起连接蓝牙需 BLUETOOTH_CONNECT 权限 */
    fun checkBluetoothConnectPermission(): Boolean {
        // API 31 is Android 12. Below it there is no runtime connect permission, so the check
        // passes.
        if (Build.VERSION.SDK_INT < 31) return true
        return ContextCompat.checkSelfPermission(
            GlobalApplication.getContext(), Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** 申请蓝牙搜索与连接权限 */
    fun connectBluePermission() {
        // Below API 31 nothing is requested here.
        if (Build.VERSION.SDK_INT < 31) return
        // The request is made without a callback, so this method does not see whether the user
        // granted it.
        PermissionUtils.permission(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT).request()
    }

    /** 监听经典蓝牙搜索到设备、搜索结束、配对状态变化 */
    fun registerBluetoothReceiver(receiver: BroadcastReceiver, context: Context) {
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        // The same receiver must be passed to unregisterBluetoothReceiver on this context.
        context.registerReceiver(receiver, filter)
    }

    fun unregisterBluetoothReceiver(receiver: BroadcastReceiver, context: Context) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        context.unregisterReceiver(receiver)
    }

    /** 重新开始经典蓝牙搜索 */
    fun searchDevices(adapter: BluetoothAdapter?) {
        adapter ?: return
        // A running discovery is cancelled first so the search starts over.
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        adapter.startDiscovery()
    }

    fun cancelDiscovery(adapter: BluetoothAdapter?) {
        adapter?.cancelDiscovery()
    }
}
