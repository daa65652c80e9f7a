/*
 * Result callbacks for printProductCodeBean and its copy loop.
 */
package cn.synerel.dw.bluetoothprinterlib

/**
 * 蓝牙打印结果回调
 */
interface PrintSuccessListener {
    /** 全部份数打印完成 */
    fun onSuccess()

    fun onError()

    /** 多份打印时，一份完成、下一份等待中 */
    fun onPrintWorking()
}
