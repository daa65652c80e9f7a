/*
 * Every hook has an empty body, so any event whose hook a subclass leaves alone is dropped without
 * effect.
 */
package cn.synerel.dw.bluetoothprinterlib.buletooth.ble

import android.bluetooth.BluetoothDevice

/**
 * [KmBlebluetooth] 的搜索与连接回调，按需覆写。findDevice 与连接结果在蓝牙线程上回调。
 */
open class KmBlebluetoothAdapter {
    open fun findDevice(bluetoothDevice: BluetoothDevice) {}

    /** 搜索超时结束 */
    open fun scanEnd() {}

    /** 已连上并找到可写入的特征 */
    open fun connectSuccess() {}

    open fun connectError() {}
}
