/*
 * Turns a decimal string into an uppercase Chinese money phrase: toChinese rounds to whole fen,
 * splits yuan, jiao and fen, and passes the yuan to integerPart. integerPart reads the digits left
 * to right in four-digit sections.
 */
package com.talderia.core.utils

import java.math.RoundingMode

/** An amount in capital Chinese numerals, e.g. "1203.5" gives "壹仟贰佰零叁元伍角". */
object MoneyToChinese {

    private val DIGITS = arrayOf("零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖")
    private val UNITS = arrayOf("", "拾", "佰", "仟")
    private val SECTIONS = arrayOf("", "万", "亿", "万亿")

    fun toChinese(amount: String?): String {
        // Null or unparseable text gives an empty string.
        val value = amount?.toBigDecimalOrNull() ?: return ""
        val negative = value.signum() < 0
        // Rounds half up to fen first, so "0.005" becomes 1 fen and prints 壹分.
        val fen = value.abs().setScale(2, RoundingMode.HALF_UP).movePointRight(2).toBigInteger()
        val yuan = fen.divide(100.toBigInteger()).toLong()
        val jiao = (fen.toLong() / 10 % 10).toInt()
        val cents = (fen.toLong() % 10).toInt()
        val sb = StringBuilder()
        if (yuan > 0) sb.append(integerPart(yuan)).append("元")
        if (jiao == 0 && cents == 0) {
            if (yuan == 0L) sb.append("零元")
            sb.append("整")
        } else {
            if (jiao > 0) sb.append(DIGITS[jiao]).append("角")
            else if (yuan > 0) sb.append("零")
            if (cents > 0) sb.append(DIGITS[cents]).append("分")
        }
        return (if (negative) "负" else "") + sb
    }

    private fun integerPart(number: Long): String {
        val s = number.toString()
        val sb = StringBuilder()
        var zero = false
        var sectionHasDigit = false
        for (i in s.indices) {
            val d = s[i] - '0'
            val pos = s.length - 1 - i
            if (d == 0) {
                zero = true
            } else {
                // A run of zeros becomes one 零, written only before the next nonzero digit, so
                // 1203 gives 壹仟贰佰零叁.
                if (zero) sb.append("零")
                zero = false
                sectionHasDigit = true
                sb.append(DIGITS[d]).append(UNITS[pos % 4])
            }
            // A section word is added only if its section had a nonzero digit, so 100000 gives
            // 壹拾万.
            if (pos % 4 == 0) {
                if (sectionHasDigit) sb.append(SECTIONS[pos / 4])
                sectionHasDigit = false
            }
        }
        return sb.toString()
    }
}
