/*
 * Formats numbers and text for print layouts: format and abs turn numeric strings into display
 * text through library converters, and stringFormat trims text to a width measured by getLength,
 * where code points 0–255 count 1 and all others 2.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.utils.utils.ConversionUtils
import com.talderia.core.utils.MpsUtils
import java.math.BigDecimal

class MNumberTool {
    /**
     * 返回精确几位小数点
     * @param obj:格式化的对象
     */
    fun format(obj: String?): String {
        if (obj.isNullOrEmpty()) return ""
        // Non-numeric input makes BigDecimal throw, and it is not caught here.
        return ConversionUtils.changeValue(BigDecimal(obj).toDouble())
    }

    fun stringFormat(str: String?, size: Int): String {
        if (str == null) return ""
        try {
            if (getLength(str) <= size) return str
            var rstr: String = str
            // Drops the last code point until the width fits, e.g. "ab中文" at size 4 measures 6,
            // then "ab中" measures 4 and is returned.
            do rstr = rstr.substring(0, rstr.offsetByCodePoints(rstr.length, -1)) while (getLength(rstr) > size)
            return rstr
        } catch (e: Exception) {
        }
        // Any exception while trimming yields an empty string.
        return ""
    }

    fun getLength(s: String): Int {
        var valueLength = 0
        var i = 0
        while (i < s.length) {
            val codePoint = Character.codePointAt(s, i)
            valueLength += if (codePoint in 0..255) 1 else 2
            i += Character.charCount(codePoint)
        }
        return valueLength
    }

    /**
     * 正负数取绝对值
     * @param price 价格
     */
    fun abs(price: String?): String {
        return MpsUtils.changeValue(Math.abs(MpsUtils.toDouble(price)))
    }
}
