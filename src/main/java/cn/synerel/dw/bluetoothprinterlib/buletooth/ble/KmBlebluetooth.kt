/*
 * A singleton BLE printer client. openBluetoothAdapter must run first; without it scans end at
 * once and connects fail. A scan reports each result to one listener and stops after SCAN_TIME. A
 * connect opens GATT, discovers services and keeps the first writable characteristic, and that
 * characteristic being set is what isConnected means. write then sends data in 20-byte packets,
 * waiting for each write confirmation from the GATT callback through the writeDone semaphore. One
 * gatt and one characteristic are shared, so a new connect replaces the old one.
 */
package cn.synerel.dw.bluetoothprinterlib.buletooth.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.peltafen.common.GlobalApplication
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * 低功耗蓝牙（BLE）打印机：搜索、按地址连接、写入打印数据
 */
@SuppressLint("MissingPermission")
class KmBlebluetooth private constructor() {
    /** 已打开适配器（设备有蓝牙） */
    var hasInit = false
        /**
         * Only openBluetoothAdapter and closeBluetoothAdapter change it.
         */
        private set
    private var adapter: BluetoothAdapter? = null
    /**
     * Non-null exactly while a scan is running; stopBluetoothDevicesDiscovery relies on this.
     */
    private var scanListener: KmBlebluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Runs the scan timeout on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts with no permits; each confirmed packet write releases one.
     */
    private val writeDone = Semaphore(0)

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Every advertisement is forwarded, so the listener can get the same device more than
            // once.
            scanListener?.findDevice(result.device)
        }
    }

    private val scanTimeout = Runnable {
        // Taken before stopping, because stopping clears scanListener.
        val listener = scanListener
        stopBluetoothDevicesDiscovery()
        listener?.scanEnd()
    }

    fun openBluetoothAdapter() {
        val manager = GlobalApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        adapter = manager?.adapter
        // False on a device without Bluetooth.
        hasInit = adapter != null
    }

    /** 停止搜索、断开连接 */
    fun closeBluetoothAdapter() {
        stopBluetoothDevicesDiscovery()
        // Closing the GATT ends the link and frees the client; no disconnect callback follows it.
        gatt?.close()
        gatt = null
        writeCharacteristic = null
        adapter = null
        hasInit = false
    }

    /** 搜索 [SCAN_TIME] 毫秒后结束，并回调 scanEnd；蓝牙未开启时直接结束 */
    fun startBluetoothDevicesDiscovery(listener: KmBlebluetoothAdapter) {
        // A previous scan and its timeout are stopped, so only one listener receives results.
        stopBluetoothDevicesDiscovery()
        // getBluetoothLeScanner returns null while Bluetooth is off.
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            listener.scanEnd()
            return
        }
        // Set before startScan so the first results reach the listener.
        scanListener = listener
        scanner.startScan(scanCallback)
        // After 10,000 ms, scanTimeout stops the scan and calls scanEnd.
        handler.postDelayed(scanTimeout, SCAN_TIME)
    }

    fun stopBluetoothDevicesDiscovery() {
        handler.removeCallbacks(scanTimeout)
        if (scanListener != null) {
            // stopScan is called only when a scan is running.
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
            scanListener = null
        }
    }

    /**
     * 连接该地址的设备；已连着时直接回调成功。连接后找第一个可写入的特征，找不到算失败。
     */
    fun getConnectDeviceWithAddress(address: String?, listener: KmBlebluetoothAdapter) {
        // Already connected with a writable characteristic to this address: success is reported
        // without reconnecting.
        if (writeCharacteristic != null && gatt?.device?.address == address) {
            listener.connectSuccess()
            return
        }
        val bluetoothAdapter = adapter
        // Without an opened adapter or with a malformed address, the error is reported at once.
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            listener.connectError()
            return
        }
        // The previous connection is closed first, because only one GATT link is kept.
        gatt?.close()
        writeCharacteristic = null
        // autoConnect false makes one direct attempt. The callback is tied to this listener.
        gatt = bluetoothAdapter.getRemoteDevice(address)
            .connectGatt(GlobalApplication.getContext(), false, ConnectCallback(listener))
    }

    internal fun isConnected(): Boolean = writeCharacteristic != null

    /** 分包写入，每包等写入确认；失败或超时返回 false */
    internal fun write(data: ByteArray): Boolean {
        val currentGatt = gatt ?: return false
        val characteristic = writeCharacteristic ?: return false
        var start = 0
        while (start < data.size) {
            // Example: 45 bytes become packets 0–20, 20–40 and 40–45, which is three writes.
            characteristic.value = data.copyOfRange(start, minOf(start + PACKET_SIZE, data.size))
            // Leftover permits, such as a late confirmation of an earlier packet, are dropped so
            // the wait below counts only this packet.
            writeDone.drainPermits()
            // If the write cannot start, or no confirmation arrives within 3 seconds, write
            // returns false; packets already sent stay sent.
            if (!currentGatt.writeCharacteristic(characteristic)
                || !writeDone.tryAcquire(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            ) return false
            start += PACKET_SIZE
        }
        return true
    }

    private inner class ConnectCallback(private val listener: KmBlebluetoothAdapter) : BluetoothGattCallback() {
        /**
         * Per connection attempt; true once a writable characteristic has been found.
         */
        private var connected = false

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A connect alone is not success; success waits for service discovery.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
                return
            }
            // Any other state, whether a failed connect or a later drop, closes this GATT.
            gatt.close()
            // Shared fields are cleared only if this is still the current GATT, so a late callback
            // from a replaced connection leaves the newer one alone.
            if (this@KmBlebluetooth.gatt == gatt) {
                this@KmBlebluetooth.gatt = null
                writeCharacteristic = null
            }
            // A drop after a successful connect is not reported again as a connect error.
            if (!connected) listener.connectError()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // The first characteristic, across all services, that allows write or
            // write-without-response.
            val characteristic = gatt.services.flatMap { it.characteristics }.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            }
            if (characteristic == null) {
                // Disconnecting brings onConnectionStateChange, which closes the link and reports
                // connectError because connected is still false.
                gatt.disconnect()
                return
            }
            writeCharacteristic = characteristic
            connected = true
            listener.connectSuccess()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Only successful writes release a permit, so a failed packet makes write time out
            // after 3 seconds.
            if (status == BluetoothGatt.GATT_SUCCESS) writeDone.release()
        }
    }

    companion object {
        private const val SCAN_TIME = 10_000L
        /**
         * The packet size write splits data into.
         */
        private const val PACKET_SIZE = 20
        private const val WRITE_TIMEOUT_SECONDS = 3L
        /**
         * Created on first getInstance; the default lazy is synchronized.
         */
        private val bluetooth by lazy { KmBlebluetooth() }

        @JvmStatic
        fun getInstance(): KmBlebluetooth = bluetooth
    }
}
