/*
 * Renders print text from Velocity templates in assets, keeps the one classic Bluetooth (RFCOMM)
 * socket to a printer, stores the default printer's address, name and per-name device type in
 * SharedPreferences, and hands print bytes to PrintQueue. printCode checks for a link first, with
 * BLE through KmBlebluetooth and otherwise this socket; write sends to whichever is up, preferring
 * BLE. The socket and the printerDisconnected flag are shared state: connectDevice sets the
 * socket, and both the ACL disconnect receiver and a failed write set the flag. connectDevice does
 * not reset the flag, so after a drop isRfcommConnected stays false until clearPrinterDisconnected
 * runs.
 */
package cn.synerel.dw.bluetoothprinterlib

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import cn.synerel.dw.bluetoothprinterlib.buletooth.BtUtil
import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetooth
import cn.synerel.dw.bluetoothprinterlib.buletooth.print.PrintQueue
import cn.synerel.dw.bluetoothprinterlib.velocity.PrinterBean
import cn.synerel.dw.bluetoothprinterlib.velocity.RowTool
import com.peltafen.common.GlobalApplication
import org.apache.velocity.VelocityContext
import org.apache.velocity.app.VelocityEngine
import java.io.IOException
import java.io.StringWriter
import java.util.UUID

/**
 * 蓝牙打印：模板渲染、经典蓝牙（SPP）连接、默认打印机记录、发送打印数据
 */
@SuppressLint("MissingPermission")
class BluetoothPrintManager private constructor() {

    /** needShowPrintingDialog 时，打印开始和结束由调用方显示、关闭打印中弹窗 */
    interface BluetoothPrintDialogListener {
        /**
         * Called on the thread that calls printCode, before the bytes are queued.
         */
        fun showPrintingDialog()

        /**
         * Posted to the main thread once the queue reports, whether the print succeeded or failed.
         */
        fun dismissPrintingDialog()
    }

    /**
     * Read when nothing is connected, and captured by printCode for use when a print fails.
     */
    private var autoOpenSettingActivity = false
    /**
     * When false, printCode uses no dialog listener even if one is set.
     */
    private var needShowPrintingDialog = false
    private var printDialogListener: BluetoothPrintDialogListener? = null
    private var onPrinterNotifyListener: OnPrinterNotifyListener? = null
    /**
     * The only RFCOMM link. connectDevice replaces it, and write, isRfcommConnected and the
     * receiver read it.
     */
    private var socket: BluetoothSocket? = null

    /** 连接后打印机断开（系统广播或写入失败）；socket 自身察觉不到对方断电 */
    @Volatile
    private var printerDisconnected = false
    /**
     * Keeps the receiver from being registered twice on the application context; the singleton
     * registers it once on its first successful connect.
     */
    private var receiverRegistered = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built and initialised once, on the first template render.
     */
    private val velocityEngine by lazy { VelocityEngine().apply { init() } }

    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            // Only an ACL drop from the device behind the current socket counts; disconnects of
            // other paired devices are ignored.
            if (device != null && device.address == socket?.remoteDevice?.address) {
                printerDisconnected = true
            }
        }
    }

    /**
     * 用 assets 下的 Velocity 模板（如 "/assets/printer_template/billOrder.vm"）渲染打印内容；
     * 模板中 [bean] 名为 [beanName]，排版工具名为 rowTool
     */
    fun getPrinterBean(context: Context, templatePath: String, beanName: String, bean: Any?, copies: Int): PrinterBean {
        // AssetManager paths are relative to the assets root.
        // "/assets/printer_template/billOrder.vm" is read as "printer_template/billOrder.vm", and
        // a path without the prefix is used unchanged.
        val template = context.assets.open(templatePath.removePrefix("/assets/")).bufferedReader().use { it.readText() }
        val velocityContext = VelocityContext()
        velocityContext.put(beanName, bean)
        velocityContext.put("rowTool", RowTool())
        val writer = StringWriter()
        // templatePath serves only as the name Velocity uses in its log and error messages.
        velocityEngine.evaluate(velocityContext, writer, templatePath, template)
        return PrinterBean(writer.toString(), copies)
    }

    /** 没有可用的打印机连接时打开系统蓝牙设置 */
    fun setAutoOpenSettingActivity(autoOpen: Boolean): BluetoothPrintManager {
        autoOpenSettingActivity = autoOpen
        return this
    }

    /**
     * Like the other setters, this returns the singleton so calls can chain. The value stays for
     * every later printCode.
     */
    fun setNeedShowPrintingDialog(needShow: Boolean): BluetoothPrintManager {
        needShowPrintingDialog = needShow
        return this
    }

    fun setBluetoothPrintDialogListener(listener: BluetoothPrintDialogListener?): BluetoothPrintManager {
        printDialogListener = listener
        return this
    }

    fun setOnPrinterNotifyListener(listener: OnPrinterNotifyListener?): BluetoothPrintManager {
        onPrinterNotifyListener = listener
        return this
    }

    /**
     * 发送到已连接的打印机（连着 BLE 时走 BLE，否则走经典蓝牙），写完在主线程通知 PRINT_FINISH。
     * 监听器取调用时设置的那一组，之后再设置的不影响这次打印。
     */
    fun printCode(printerBean: PrinterBean) {
        // With neither link up, printCode returns without any callback, so no PRINT_FINISH
        // arrives.
        if (!KmBlebluetooth.getInstance().isConnected() && !isRfcommConnected()) {
            if (autoOpenSettingActivity) openBluetoothSetting()
            return
        }
        // Taken now so that listeners set while this job waits in the queue do not receive its
        // result.
        val dialogListener = if (needShowPrintingDialog) printDialogListener else null
        val notifyListener = onPrinterNotifyListener
        val openSetting = autoOpenSettingActivity
        dialogListener?.showPrintingDialog()
        PrintQueue.add(printerBean.toBytes()) { success ->
            mainHandler.post {
                dialogListener?.dismissPrintingDialog()
                if (success) {
                    notifyListener?.onPrinterNotify(OnPrinterNotifyListener.NotifyMessage.PRINT_FINISH)
                } else if (openSetting) {
                    openBluetoothSetting()
                }
            }
        }
    }

    /** 在打印线程上调用 */
    internal fun write(data: ByteArray): Boolean {
        val ble = KmBlebluetooth.getInstance()
        // BLE takes priority, the same order printCode checks.
        if (ble.isConnected()) return ble.write(data)
        val currentSocket = socket ?: return false
        return try {
            currentSocket.outputStream.write(data)
            // The stream is flushed before success is reported.
            currentSocket.outputStream.flush()
            true
        } catch (e: IOException) {
            // The flag makes the next printCode see no link, so the failure does not repeat on a
            // dead socket.
            printerDisconnected = true
            false
        }
    }

    /**
     * 经典蓝牙（SPP）连接，替换之前的连接；成功返回 socket，失败返回 null。会阻塞，需在子线程调用。
     */
    fun connectDevice(device: BluetoothDevice?, context: Context): BluetoothSocket? {
        // A null device returns null and leaves the current socket in place.
        device ?: return null
        // An ongoing discovery slows down an RFCOMM connect, so it is cancelled first.
        BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
        socket?.close()
        // The old link is dropped before connecting, so a failed connect leaves no socket at all.
        socket = null
        var newSocket: BluetoothSocket? = null
        try {
            newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            newSocket.connect()
        } catch (e: IOException) {
            // The half-made socket is closed on failure; the manager then holds none.
            newSocket?.close()
            return null
        }
        if (!receiverRegistered) {
            // Registered on the application context so the receiver does not depend on any
            // activity.
            context.applicationContext.registerReceiver(
                disconnectReceiver, IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            )
            receiverRegistered = true
        }
        // The socket is stored only after connect() has succeeded.
        socket = newSocket
        return newSocket
    }

    /** 记为默认打印机，并记录设备类型（BLE / 经典），供 [BtUtil.isBlePrinter] 按名称判断 */
    fun saveDeviceType(context: Context, device: BluetoothDevice?) {
        device ?: return
        // The type key includes the name: a device named "P58" is stored under "device_type_P58",
        // so two printers with the same name share one entry.
        prefs(context).edit()
            .putString(KEY_ADDRESS, device.address)
            .putString(KEY_NAME, device.name)
            .putInt(KEY_TYPE + device.name, device.type)
            .apply()
    }

    fun clearPrinterDisconnected() {
        printerDisconnected = false
    }

    /** 清除记录的默认打印机 */
    fun clearCacheBoundPrinterInfo(context: Context) {
        // Address and name are removed, but the per-name type entries stay.
        prefs(context).edit().remove(KEY_ADDRESS).remove(KEY_NAME).apply()
    }

    /**
     * A different address, or null, gives false.
     */
    fun isRfcommConnectedTo(address: String?): Boolean =
        isRfcommConnected() && socket?.remoteDevice?.address == address

    /**
     * isConnected stays true after the printer loses power, which is why the disconnect flag is
     * checked as well.
     */
    private fun isRfcommConnected(): Boolean = !printerDisconnected && socket?.isConnected == true

    private fun openBluetoothSetting() {
        // This starts from the application context rather than an activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed.
        GlobalApplication.getContext().startActivity(
            Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    companion object {
        /**
         * The RFCOMM service UUID that connectDevice asks the device for.
         */
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val PREFS_NAME = "bluetooth_printer"
        private const val KEY_ADDRESS = "default_address"
        private const val KEY_NAME = "default_name"
        /**
         * A prefix; the device name is appended to it.
         */
        private const val KEY_TYPE = "device_type_"
        /**
         * Kotlin's default lazy is synchronized, so every caller gets the same instance.
         */
        private val manager by lazy { BluetoothPrintManager() }

        @JvmStatic
        fun getInstance(): BluetoothPrintManager = manager

        @JvmStatic
        fun getDefaultBluetoothDeviceAddress(context: Context): String? = prefs(context).getString(KEY_ADDRESS, null)

        @JvmStatic
        fun setDefaultBluetoothDeviceAddress(context: Context, address: String?) {
            prefs(context).edit().putString(KEY_ADDRESS, address).apply()
        }

        @JvmStatic
        fun getDefaultBluetoothDeviceName(context: Context): String? = prefs(context).getString(KEY_NAME, null)

        @JvmStatic
        fun setDefaultBluetoothDeviceName(context: Context, name: String?) {
            prefs(context).edit().putString(KEY_NAME, name).apply()
        }

        /** 已配对的设备；没有蓝牙或没有连接权限时为 null */
        @JvmStatic
        fun getBluetoothDeviceList(): List<BluetoothDevice>? {
            // From API 31, reading bonded devices needs BLUETOOTH_CONNECT. A device without
            // Bluetooth also gives null.
            if (!BtUtil.checkBluetoothConnectPermission()) return null
            return BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList()
        }

        /**
         * Names that were never saved give DEVICE_TYPE_UNKNOWN, so BtUtil treats them as non-BLE.
         */
        internal fun getSavedDeviceType(context: Context, name: String?): Int =
            prefs(context).getInt(KEY_TYPE + name, BluetoothDevice.DEVICE_TYPE_UNKNOWN)

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
