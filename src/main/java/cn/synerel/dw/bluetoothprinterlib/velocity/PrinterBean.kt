/*
 * Repeats one block per copy: content "AB" with 2 copies gives 1B 40 41 42 1B 40 41 42, and 0
 * copies gives an empty array.
 */
package cn.synerel.dw.bluetoothprinterlib.velocity

import java.nio.charset.Charset

/**
 * 模板渲染出的打印内容及份数
 */
class PrinterBean(val content: String, val copies: Int) {

    /**
     * 发送给打印机的数据：每份先初始化打印机（ESC @），正文按 GBK 编码
     */
    fun toBytes(): ByteArray {
        val one = byteArrayOf(0x1B, 0x40) + content.toByteArray(Charset.forName("GBK"))
        var bytes = ByteArray(0)
        repeat(copies) { bytes += one }
        return bytes
    }
}
