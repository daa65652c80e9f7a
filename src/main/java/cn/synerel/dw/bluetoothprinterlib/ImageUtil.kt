/*
 * Turns text into a black-on-white QR code bitmap of the requested size using ZXing, with UTF-8
 * encoding and a one-module margin.
 */
package cn.synerel.dw.bluetoothprinterlib

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object ImageUtil {

    /**
     * 生成二维码图片，黑色模块、白色底；无内容时返回 null
     */
    @JvmStatic
    fun createQRImage(content: String?, width: Int, height: Int): Bitmap? {
        // Empty content returns null before ZXing is called.
        if (content.isNullOrEmpty()) return null
        val matrix = QRCodeWriter().encode(
            content, BarcodeFormat.QR_CODE, width, height,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        )
        val pixels = IntArray(width * height) {
            // Index it is row-major: with width 200, it = 450 reads module (50, 2).
            if (matrix.get(it % width, it / width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
