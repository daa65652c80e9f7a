/*
 * Makes sure the saved default printer is connected before printing, connecting it if needed, and
 * reports the outcome to a Boolean listener. printCheck stores the current activity in a weak
 * reference and reads the default address and name. It then chooses the BLE path or the classic
 * Bluetooth path from the device name and records that choice in PrintSetUtils. With no saved
 * address, it may send the user to the print manager, and it reports false. The connect paths copy
 * the weak reference before printCheck clears it, and they skip the listener once that activity is
 * destroyed.
 */
package cn.synerel.dw.bluetoothprinterlib

import android.bluetooth.BluetoothDevice
import cn.synerel.dw.bluetoothprinterlib.buletooth.BtUtil
import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetooth
import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetoothAdapter
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.utils.AppManager
import com.peltafen.common.utils.LogUtil
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.PrintSetUtils
import java.lang.ref.WeakReference

object PrintUtils {
    /**
     * Weak so that this object never keeps an activity alive. It is set at the start of printCheck
     * and nulled at its end, so it is only meaningful during printCheck's synchronous part.
     */
    var currentActivity: WeakReference<BaseActivity>? = null

    fun printCheck(showConnectLoading: Boolean = true, listener: ((isConnect: Boolean) -> Unit)? = null) {
        currentActivity = WeakReference<BaseActivity>(AppManager.getAppManager().currentActivity() as BaseActivity?)
        try {
            // The BLE adapter is opened only while the singleton's hasInit flag is false.
            if (!KmBlebluetooth.getInstance().hasInit) {
                KmBlebluetooth.getInstance().openBluetoothAdapter()
            }
            val address = BluetoothPrintManager.getDefaultBluetoothDeviceAddress(GlobalApplication.getContext())
            val devicename =BluetoothPrintManager.getDefaultBluetoothDeviceName(GlobalApplication.getContext())
            if (!address.isNullOrEmpty()) {
                LogUtil.i("-->-- printCheck")
                // The connection type is decided by BtUtil.isBlePrinter from the saved device
                // name. It is stored before either connect path runs.
                PrintSetUtils.printerConnectTypeIsBle= BtUtil.isBlePrinter(devicename)
                if(PrintSetUtils.printerConnectTypeIsBle){
                    checkBLEConnect(address, listener)
                }else{
                    checkBTConnect(address, listener, showConnectLoading)
                }

            } else {
                // The toast and the jump to the print manager happen only when the device list is
                // null or empty. The listener still receives false whether or not a device list
                // exists.
                val aclist = BluetoothPrintManager.getBluetoothDeviceList()
                if (aclist.isNullOrEmpty()) {
                    val str = currentActivity?.get()?.localClassName
                    // Because of != true, a null class name counts as neither screen, so the toast
                    // and the jump still happen.
                    if (str?.contains("PrintManagerActivity") != true && str?.contains("MpsMainActivity") != true) {
                        ToastUtils.showToast("请先连接打印机~")
                        JumpUtil.jumpPrintManager()
                    }
                }
                if (currentActivity?.get()?.isDestroyed != true) {
                    listener?.invoke(false)
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            // Any exception during the check reports false and hides a loading dialog that may
            // have been shown.
            if (currentActivity?.get()?.isDestroyed != true) {
                listener?.invoke(false)
            }
            currentActivity?.get()?.hideLoadingDialog()

        }
        // The reference is cleared when printCheck returns. Callbacks that run after this check
        // the reference they captured when the connect started.
        currentActivity = null
    }

    private fun checkBLEConnect(address: String, listener: ((isConnect: Boolean) -> Unit)?) {
        // This copy is taken because the BLE callbacks fire after printCheck has nulled
        // currentActivity.
        val activityRef = currentActivity
        KmBlebluetooth.getInstance().getConnectDeviceWithAddress(
            address,
            object : KmBlebluetoothAdapter() {
                override fun connectSuccess() {
                    super.connectSuccess()
                    // The disconnected flag is cleared before the listener hears of the success.
                    // The listener then runs on the UI thread.
                    BluetoothPrintManager.getInstance().clearPrinterDisconnected()
                    ThreadUtils.runOnUiThread {
                        if (activityRef?.get()?.isDestroyed != true) {
                            listener?.invoke(true)
                        }

                    }
                }

                override fun connectError() {
                    super.connectError()
                    ThreadUtils.runOnUiThread {
                        if (activityRef?.get()?.isDestroyed != true) {
                            ToastUtils.showToast("连接失败，请检查设备状态")
                            listener?.invoke(false)
                        }
                    }
                }

            })
    }

    private fun checkBTConnect(address: String, listener: ((isConnect: Boolean) -> Unit)?, showConnectLoading: Boolean = true) {
        val activityRef = currentActivity
        // The printer counts as connected if BtUtil reports the address connected or the manager
        // holds an RFCOMM link to it. In that case the listener is called synchronously, with no
        // loading dialog.
        val isConnect: Boolean = if (BtUtil.isConnected(address)) true else BluetoothPrintManager.getInstance().isRfcommConnectedTo(address)
        if (isConnect) {
            BluetoothPrintManager.getInstance().clearPrinterDisconnected()
            // Reading currentActivity directly works here only because this branch runs before
            // printCheck returns.
            if (currentActivity?.get()?.isDestroyed != true) {
                listener?.invoke(true)
            }
        } else {
            if (showConnectLoading) {
                 currentActivity?.get()?.run {
                   // With == false, a null class name also skips the dialog. Only a name known not
                   // to contain MpsMainActivity shows it.
                   if (this.localClassName?.contains("MpsMainActivity") == false){
                       this.showLoadingDialog()
                   }
                }
            }
            // The blocking connect runs on a background thread. A non-null socket from
            // connectDevice is the success signal, and the device type is then saved.
            ThreadUtils.runOnBackThread {
                val device: BluetoothDevice? = BtUtil.getBluetoothDevice(address)
                var socket: Any? = null
                socket = BluetoothPrintManager.getInstance().connectDevice(device, GlobalApplication.getContext())

                if (socket != null) {
                    BluetoothPrintManager.getInstance().saveDeviceType(GlobalApplication.getContext(), device)
                    BluetoothPrintManager.getInstance().clearPrinterDisconnected()
                    ThreadUtils.runOnUiThread {
                        // The dialog is hidden on whatever activity is current when the result
                        // arrives, not on the captured one.
                        if (showConnectLoading) {
                            (AppManager.getAppManager().currentActivity() as BaseActivity?)?.hideLoadingDialog()
                        }
                        if (activityRef?.get()?.isDestroyed != true) {
                            listener?.invoke(true)
                        }

                    }
                } else {
                    ThreadUtils.runOnUiThread {
                        if (showConnectLoading) {
                            (AppManager.getAppManager().currentActivity() as BaseActivity?)?.hideLoadingDialog()
                        }
                        if (activityRef?.get()?.isDestroyed != true) {
                            ToastUtils.showToast("连接失败，请检查设备状态")
                            listener?.invoke(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * A zero original size stays "0" whatever addSize is. For example, (5, 2) gives "7" and (0, 2)
     * gives "0".
     */
    fun getFinalSize(originSize: Int, addSize: Int): String {
        return if (originSize == 0) {
            "$originSize"
        } else {
            "${originSize + addSize}"
        }
    }
}
