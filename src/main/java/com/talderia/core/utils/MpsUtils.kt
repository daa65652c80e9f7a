/*
 * Turns loosely typed numeric strings into numbers and display text, falling back to zero or
 * empty, and formats prices and discounts through DecimalFormat and BigDecimal. It also rewrites
 * chosen digits of price-type prices. Feature gates read permission lists and config maps held in
 * Constants; each getter fills its map from stored data when it finds it empty, and cleanLocalData
 * empties them so that the next getter reloads. Other helpers handle edit boxes, keyboard
 * show/hide detection by layout height, Bluetooth names and permissions, and print-text layout.
 * Top-level extensions turn ProductBean lists into OrderProductBean lists for submission and wrap
 * SimpleArith with null defaults.
 */
package com.talderia.core.utils

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.utils.KVUtils
import com.peltafen.common.utils.UIUtils
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.SpUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.CancelLimitDTO
import com.talderia.core.data.HomeFunctionBean
import com.talderia.core.data.OrderProductBean
import com.talderia.core.data.ParcelableMap
import com.talderia.core.data.ParcelableMapInt
import com.talderia.core.data.PricePrecision
import com.talderia.core.data.PriceTypeItem
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductBeanNew
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.RefreshSensitiveList
import com.talderia.core.data.SpecialPriceTypeItem
import com.talderia.core.data.SystemConfigList
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.EventBus
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.PrintStream
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.DecimalFormat
import java.util.Locale
import java.util.Random
import java.util.regex.Pattern
import kotlin.math.absoluteValue

class MpsUtils {
    companion object {
        /**
         * A regex that matches one punctuation character from the class (ASCII and full-width
         * forms, plus space and underscore), or a newline, carriage return or tab.
         * containsSpecialChar uses find, so a single such character anywhere in the name counts.
         */
        private const val SPECIAL_CHAR =
            "[ _`~!@#\$%^&*()+=\\-|{}':;'\\[\\]<>/~！@#￥%……&*（）——+|{}【】‘；：”“’]|\n|\r|\t"

        /**
         * True only when the text parses to a nonzero double. Null, empty, "0", "0.00" and
         * unparsable text such as "null" or "-" all give false, because the parse failure lands in
         * the catch.
         */
        fun isPriceNotEmpty(price: String?): Boolean {
            return try {
                (!price.isNullOrEmpty() && price.toDouble() != 0.0)
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Any non-null value other than 0.0 counts as not empty, so negative prices such as -3.5
         * give true.
         */
        fun isPriceNotEmpty(price: Double?): Boolean {
            return if (price != null) {
                try {
                    (price != 0.0)
                } catch (e: Exception) {
                    false
                }
            } else false
        }

        /**
         * Input that is null, empty, zero or unparsable returns 0.0 at the isPriceNotEmpty gate,
         * before any parsing. Otherwise the parsed value comes back, so "12.5" gives 12.5, "-3"
         * gives -3.0 and "abc" gives 0.0.
         */
        fun toDouble(price: String?): Double {
            if (!isPriceNotEmpty(price)) {
                return 0.0
            }
            return try {
                if (!price.isNullOrEmpty() && price != "NULL" && price != "null") {
                    price.toDouble()
                } else {
                    0.0
                }
            } catch (e: Exception) {
                0.0
            }
        }

        /**
         * 数量按绝对值取值（兼容负数数量）
         * @param price 数量字符串（支持负数，如"-2"）
         * @return 数量的绝对值（如-2→2）
         */
        fun toDoubleAbsolute(price: String?): Double {
            // 非空校验
            if (price.isNullOrEmpty() || price.equals("NULL", ignoreCase = true)) {
                return 0.0
            }
            // 先转为Double再取绝对值（兼容"-2"→2、"2"→2，无法转换时为0）
            return price.toDoubleOrNull()?.let { kotlin.math.abs(it) } ?: 0.0
        }

        fun toDouble(price: Double?): Double {
            return price ?: 0.0
        }

        fun toDouble(price: Int?): Double {
            return price?.toDouble() ?: 0.0
        }

        /**
         * The literal words "NULL" and "null" count as missing and become "", the same as null and
         * empty. Any other text, blank text included, is returned unchanged.
         */
        fun toString(str: String?): String {
            return if (!str.isNullOrEmpty() && str != "NULL" && str != "null") {
                str
            } else {
                ""
            }
        }

        fun toString(str: Int?): String {
            return str?.toString()
                ?: ""
        }

        /**
         * Uses Kotlin's Double.toString, so 2.0 gives "2.0" and large values use exponent form
         * such as "1.0E7". The Double overload of changeValue goes through this and re-parses the
         * exponent form.
         */
        fun toString(str: Double?): String {
            return str?.toString()
                ?: ""
        }

        /**
         * Pads to two characters for values up to 9, so 5 gives "05" and 12 gives "12". Null gives
         * the single character "0".
         */
        fun toAddString(integer: Int?): String {
            return when {
                integer == null -> {
                    "0"
                }
                integer <= 9 -> {
                    "0$integer"
                }
                else -> {
                    integer.toString()
                }
            }
        }

        /**
         * Decimal text such as "2.5" does not parse as an Int and falls into the catch, giving 0.
         * Text beyond the Int range also gives 0.
         */
        fun toInt(price: String?): Int {
            return try {
                if (!price.isNullOrEmpty() && price != "NULL" && price != "null") {
                    price.toInt()
                } else {
                    0
                }
            } catch (e: Exception) {
                0
            }
        }

        fun toInt(price: Int?): Int {
            return price ?: 0
        }

        /**
         * Follows the same rules as toInt but over the Long range. getUnitPrice uses it to test
         * whether an item carries a priceGroupId.
         */
        fun toLong(price: String?): Long {
            return try {
                if (!price.isNullOrEmpty() && price != "NULL" && price != "null") {
                    price.toLong()
                } else {
                    0L
                }
            } catch (e: Exception) {
                0L
            }
        }

        /**
         * Gives 0f for null, empty, "NULL", "null" and unparsable text. Otherwise it returns Float
         * parsing of the text.
         */
        fun toFloat(price: String?): Float {
            return try {
                if (!price.isNullOrEmpty() && price != "NULL" && price != "null") {
                    price.toFloat()
                } else {
                    0f
                }
            } catch (e: Exception) {
                0f
            }
        }

        fun toFloat(price: Double?): Float {
            if (price != null) {
                return price.toFloat()
            }
            return 0f
        }

        fun abs(price: String?): String {
            return changeValue(toDouble(price).absoluteValue)
        }

        fun abs(price: Double?): String {
            return changeValue((price ?: 0.0).absoluteValue)
        }

        /**
         * Not passed through changeValue: the absolute integer is printed as is, and null gives
         * "0".
         */
        fun abs(price: Int?): String {
            return (price ?: 0).absoluteValue.toString()
        }

        /**
         * True for text that is only partial numeric input: blank, or a lone sign or dot. safeVale
         * at the end of the document maps exactly these cases, plus null, to "0".
         */
        fun checkPriceResetZero(text: String?): Boolean {
            return text.isNullOrBlank() || text == "-" || text == "+" || text == "."
        }


        /**
         * 获取单价
         * @param priceTypeId 价格类型id 为空获取默认
         */
        fun getUnitPrice(
            priceTypeId: String? = null,
            list: ArrayList<PriceTypeItem>?,
            customerTypeId: String? = null
        ): String {
            // Stays "0" when list is null or empty, or when no item matches either test below.
            var returnPrice = "0"
            if (list != null) {
                // Both tests run on each item in list order, and the loop stops at the first hit.
                // An earlier item that passes the id test therefore wins over a later default
                // item, so the order of list decides ties.
                for (price in list) {
                    if (priceTypeId.isNullOrEmpty() && price.isDefault == true) {
                        returnPrice = if (price.price.isNullOrEmpty()) {
                            "0"
                        } else {
                            // changeValue keeps at most four decimals with HALF_UP rounding, so
                            // "12.345678" gives "12.3457" and "8.50" gives "8.5".
                            changeValue(price.price)
                        }
                        break
                    }
                    // With a customer type given, an item also matches when it belongs to a price
                    // group and its parentTypeId is the requested id. Belonging means its
                    // priceGroupId parses to a nonzero Long. For example, an item with
                    // priceGroupId "7" and parentTypeId "A" matches a request for "A".
                    if (price.priceTypeId == priceTypeId || (!customerTypeId.isNullOrEmpty() && toLong(
                            price.priceGroupId
                        ) != 0L && price.parentTypeId == priceTypeId)
                    ) {
                        returnPrice = if (price.price.isNullOrEmpty()) {
                            "0"
                        } else {
                            changeValue(price.price)
                        }
                        break
                    }
                }
            }
            return returnPrice
        }

        /**
         * 判断是否为整型
         */
        fun isInteger(str: String?): Boolean {
            // Matches an optional sign followed by zero or more digits, so "", "-" and "+" also
            // match. There is no length limit, so digits beyond the Int range still match.
            val pattern = Pattern.compile("^[-\\+]?[\\d]*$")
            return pattern.matcher(str).matches()
        }

        /**
         * Uses only the text between the first "?" and any second "?". Each "&" piece that
         * contains "=" is split on "=", keeping the first two parts, so "a=b=c" maps a to b and
         * "k=" maps k to "". Values are not URL-decoded, a repeated key keeps the last value, and
         * input without "?" gives an empty map.
         */
        fun getParamsMap(params: String): MutableMap<String, String> {
            val paramsMap = HashMap<String, String>()
            try {
                if (params.isNotEmpty() && params.contains("?")) {
                    val paramsArr = params.split("?")[1].split("&")
                    for (params1 in paramsArr) {
                        if (params1.isNotEmpty() && params1.contains("=")) {
                            paramsMap[params1.split("=")[0]] = params1.split("=")[1]
                        }
                    }
                }
            } catch (e: Exception) {
            }
            return paramsMap
        }

        /**
         * Reverses the text so that groups of three can be counted from the right, adds a comma
         * after every three digits that are followed by another digit, then reverses back.
         * "1234567" becomes "7654321", then "765,432,1", then "1,234,567". A leading minus sign
         * ends up back in front, so "-1234" gives "-1,234".
         */
        fun formatNumber(num: String?): String? {
            return try {
                if (num.isNullOrEmpty()) {
                    return ""
                }
                val sb = StringBuffer()
                sb.append(num).reverse() // 先翻转字符串
                val str2 = Pattern.compile("(\\d{3})(?=\\d)").matcher(sb.toString())
                    .replaceAll("$1,") //正则表达式，每隔3位添加一个","逗号
                val sb1 = StringBuffer()
                sb1.append(str2).reverse()// 再将字符串翻转
                return sb1.toString()
            } catch (e: Exception) {
                num
            }
        }

        /**
         * Null or empty input is treated as 0 and gives "¥ 0". Text that does not parse comes back
         * unchanged from the catch.
         */
        fun showPrice(v: String?): String? {
            return try {
                val price = if (v.isNullOrEmpty()) {
                    0.0
                } else {
                    v.toDouble()
                }
                // Negatives are formatted from their absolute value behind a "-¥ " prefix, so
                // "-1234.5" gives "-¥ 1,234.5". The abs call here is this class's Double overload,
                // which already returns a four-decimal string.
                if (price >= 0.0) {
                    "¥ ${formatNumber(changeValue(price))}"
                } else {
                    "-¥ ${formatNumber(changeValue(abs(price)))}"
                }
            } catch (e: Exception) {
                v ?: "0"
            }
        }

        fun changeValueWithPrice(v: String?): String {
            return "¥${changeValue(v)}"
        }

        fun changeValueWithPriceAbs(v: String?): String {
            return "¥${abs(v)}"
        }

        /**
         * Builds the pattern "0.####" for scale 4, or just "0" when scale is 0 or less. Trailing
         * zeros therefore drop and at most scale digits remain, rounded HALF_UP: "3.14159" gives
         * "3.1416", "2.50" gives "2.5" and "7" gives "7". A DecimalFormat built from a pattern
         * uses the default locale's symbols.
         */
        fun changeValue(v: String?, isNeedFormat: Boolean = false, scale: Int = 4): String {
            return try {
                // Null, empty, infinite or NaN input returns "0" here. Unparsable text reaches the
                // catch, which also returns "0".
                if (v.isNullOrEmpty() || v.toDouble().isInfinite() || v.toDouble().isNaN()) {
                    return "0"
                }
                val decimals = if (scale > 0) {
                    "." + "#".repeat(scale)
                } else {
                    ""
                }
                val df = DecimalFormat("0$decimals")
                df.roundingMode = RoundingMode.HALF_UP
                // With isNeedFormat the rounded text also gets comma grouping, so "1234567.891"
                // gives "1,234,567.891".
                if (isNeedFormat) {
                    formatNumber(df.format(v.toDouble())) ?: df.format((v.toDouble()))
                } else {
                    df.format((v.toDouble()))
                }
            } catch (e: Exception) {
                "0"
            }
        }

        /**
         * Formats through toString(v) and the String overload, so a value that prints as "1.0E7"
         * still comes out as "10000000".
         */
        fun changeValue(v: Double?, isNeedFormat: Boolean = false, scale: Int = 4): String {
            return try {
                if (v == null || v.isNaN() || v.isInfinite() || v.isNaN()) {
                    return "0"
                }
                changeValue(toString(v), isNeedFormat, scale)
            } catch (e: Exception) {
                "0"
            }
        }

        /**
         * Formats through Float.toString and the String overload, following the same rounding and
         * fallback rules.
         */
        fun changeValue(v: Float?, isNeedFormat: Boolean = false, scale: Int = 4): String {
            return try {
                if (v == null || v.isNaN() || v.isInfinite() || v.isNaN()) {
                    return "0"
                }
                changeValue(v.toString(), isNeedFormat, scale)
            } catch (e: Exception) {
                "0"
            }
        }

        /**
         * 折扣保留一位小数
         */
        fun changeDiscountValue(v: String?): String {
            return try {
                if (toDouble(v) == 0.0) {
                    return "0"
                }
                val df = DecimalFormat("0.#")
                df.roundingMode = RoundingMode.HALF_UP
                df.format(toDouble(v))
            } catch (e: Exception) {
                "0"
            }
        }

        /**
         * 折扣保留一位小数
         */
        fun changeDiscountValue(v: Double?): String {
            // Same rule for a Double. Null and 0.0 give "0", and any other value is formatted
            // directly.
            return try {
                if (toDouble(v) == 0.0) {
                    return "0"
                }
                val df = DecimalFormat("0.#")
                df.roundingMode = RoundingMode.HALF_UP
                df.format(v)
            } catch (e: Exception) {
                "0"
            }
        }


        /**
         * 不保留小数点兼容Double长度问题
         */
        fun changeValueNoDecimal(v: String?): String {
            // Rounds to a whole number with HALF_UP and prints no exponent, so "1.0E8" gives
            // "100000000" and "2.5" gives "3". changeLastPriceItem uses it to drop decimals before
            // overwriting digits.
            return try {
                if (v.isNullOrEmpty() || v.toDouble().isInfinite() || v.toDouble().isNaN()) {
                    return "0"
                }
                val df = DecimalFormat("0")
                df.roundingMode = RoundingMode.HALF_UP
                df.format((v.toDouble()))
            } catch (e: Exception) {
                "0"
            }
        }

        /**
         * 不保留小数点兼容Double长度问题
         */
        fun changeValueNoDecimal(v: Double?): String {
            // The Double overload applies the same whole-number HALF_UP rule. Null, NaN and
            // infinite values give "0".
            return try {
                if (v == null || v.isNaN() || v.isInfinite() || v.isNaN()) {
                    return "0"
                }
                val df = DecimalFormat("0")
                df.roundingMode = RoundingMode.HALF_UP
                df.format((v))
            } catch (e: Exception) {
                "0"
            }
        }

        /**
         * BigDecimal 保留2位小数
         *
         * @param d
         */
        fun keepTwoDecimal(d: String): String {
            // Parsing goes through BigDecimal(String), so "1.005" rounds exactly to "1.01".
            // Unparsable text throws NumberFormatException to the caller.
            return keepDecimal(d).toString()
        }

        /**
         * setScale pads as well as rounds, so "2" gives 2.00, which prints as "2.00", and "2.345"
         * gives 2.35.
         */
        fun keepDecimal(d: String, length: Int = 2): BigDecimal {
            return BigDecimal(d).setScale(length, BigDecimal.ROUND_HALF_UP)
        }

        /**
         * BigDecimal.valueOf goes through Double.toString, so 1.005 becomes 1.01, as with the
         * String overload.
         */
        fun keepDecimal(d: Double, length: Int = 2): BigDecimal {
            return BigDecimal.valueOf(d).setScale(length, BigDecimal.ROUND_HALF_UP)
        }

        /**
         * BigDecimal 保留2位小数
         *
         * @param d
         */
        fun keepTwoDecimal(d: Float): String {
            // Float.toString runs first, so 1.005f, which prints as "1.005", gives "1.01".
            return keepTwoDecimal(d.toString())
        }

        /**
         * 检查是否有折扣，未低于9.9折就显示
         */

        fun checkHasDiscount(salePriceStr: String?, defPriceStr: String?): Boolean {
            val salePrice = toDouble(salePriceStr)
            val defPrice = toDouble(defPriceStr)
            // The discount is measured on a ten-point scale, 10 × sale ÷ default. For example, a
            // sale price of 8 against a default of 10 gives 8.0 and shows. A sale price of 0, or
            // one at or above the default, never shows.
            if (salePrice > 0.0 && salePrice < defPrice) {
                val discount = SimpleArith.mul(10.0, SimpleArith.div(salePrice, defPrice))
                // A ratio of 0.996 gives 9.96, which rounds to 10.0 at one place and is hidden. A
                // tiny ratio such as 0.001 rounds to "0" in changeDiscountValue and is hidden as
                // well.
                return if (keepDecimal(discount, 1).toDouble() < 10.0) {
                    //如果显示未0了即不显示
                    (changeDiscountValue(discount) != "0")
                } else {
                    false
                }
            }
            return false

        }

        /**
         * Here the value is on a 0–100 scale. Values strictly between 0 and 100 return one-decimal
         * text, so "85.25" gives "85.3". Zero, 100 and above, negatives and unparsable text return
         * null.
         */
        fun checkHasDiscount(discount: String?): String? {
            val value = toDouble(discount)
            return if (value > 0.0 && value < 100) {
                //如果显示未0了即不显示
                changeDiscountValue(discount)
            } else {
                null
            }
        }


        /**
         * keyword is compiled as a regex exactly as given, so characters such as "." or "(" act as
         * regex syntax, and an invalid pattern ends in the catch with an empty SpannableString.
         * Matching runs on a lowercased copy of the text, so a lowercase keyword finds text in any
         * case. The match offsets line up with the original text only while lowercasing keeps the
         * length, as it does for ASCII.
         */
        fun matcherSearchText(color: Int, text: String, keyword: String): SpannableString {

            return try {

                val spannableString = SpannableString(text)

                val pattern = Pattern.compile(keyword)

                val lowerCaseText = text.lowercase(Locale.getDefault())

                val matcher = pattern.matcher(SpannableString(lowerCaseText))

                while (matcher.find()) {

                    val start = matcher.start()

                    val end = matcher.end()

                    spannableString.setSpan(
                        ForegroundColorSpan(color),

                        start,

                        end,

                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                }

                spannableString
            } catch (e: Exception) {
                SpannableString("")
            }

        }

        /**
         * Only the exact string "1" enables a setting. Values such as "true", " 1" or "2" do not.
         */
        fun configIsEnable(value: String?): Boolean {
            return if (value.isNullOrEmpty()) {
                false
            } else {
                TextUtils.equals(value, "1")
            }
        }

        /**
         * [T] 集合的泛型类型
         * [selector] 返回集合 [Int] 元素的属性
         * Returns 集合中给定属性的最大长度；如果没有元素则返回 0
         */
        inline fun <T> Iterable<T>.maxLength(selector: (T) -> Int): Int {
            // Returns the largest value produced by selector, not the element, and returns 0 for
            // an empty iterable. Because the update needs a strictly greater value, ties keep the
            // first element. selector runs once more on the winning element at the end, so it must
            // give the same value each time it is called.
            val iterator = iterator()
            if (!iterator.hasNext()) return 0
            var maxElem = iterator.next()
            if (!iterator.hasNext()) return selector(maxElem)
            var maxValue = selector(maxElem)
            do {
                val e = iterator.next()
                val v = selector(e)
                if (maxValue < v) {
                    maxElem = e
                    maxValue = v
                }
            } while (iterator.hasNext())
            return selector(maxElem)
        }

        /*判断中文字数*/
        fun getChineseLength(s: String?): Int {
            // Measures display width by code point: each code point in 0–255 counts 1 and any
            // other counts 2, so "ab中" is 4. A surrogate pair is stepped over as one code point
            // through charCount. Null or empty text gives 0.
            if (s.isNullOrEmpty()) return 0
            var valueLength = 0
            var i = 0
            while (i < s.length) {
                val temp = s.codePointAt(i)
                /* 获取一个字符 */
                /* 判断是否为中文字符 */
                valueLength += if (temp in 0..255) {
                    1
                } else {
                    2
                }
                i += Character.charCount(temp)
            }
            return valueLength
        }

        /**
         * Starts from the width of s, without padding, and lets s2 raise it. With s "ab" (2) and
         * s2 "中文" (4) the result is 4 + 1 = 5; with s2 "a" it stays 2.
         */
        fun getMaxLength(s: String?, s2: String?): Int {
            return getMaxLength(s2, getChineseLength(s), 1)
        }

        /**
         * Applies the three-argument rule first to s and then to s2. Each string that is wide
         * enough sets the result to its own width plus space; the spaces do not pile up.
         */
        fun getMaxLength(s: String?, s2: String?, originLength: Int, space: Int = 1): Int {
            return getMaxLength(s2, getMaxLength(s, originLength, space), space)
        }

        /**
         * When s is at least as wide as originLength, the result is its width plus space;
         * otherwise originLength is returned unchanged. With "中文a" (width 5) and space 1, an
         * origin of 4 gives 6, an origin of 5 also gives 6, and an origin of 8 gives 8.
         */
        fun getMaxLength(s: String?, originLength: Int, space: Int = 1): Int {
            if (s.isNullOrEmpty()) return originLength
            val valueLength = getChineseLength(s)
            return if (valueLength >= originLength) {
                valueLength + space
            } else {
                originLength
            }
        }

        /**
         * Drops one code point from the end until the width fits. Example: "中文ab" with size 4
         * becomes "中文". A negative size ends in the catch and returns "".
         */
        fun stringChineseFormat(str: String?, size: Int): String {
            try {
                return if (str == null) {
                    ""
                } else if (getChineseLength(str) <= size) {
                    str
                } else {
                    var min: String = str
                    // offsetByCodePoints(length, -1) is the start index of the last code point, so
                    // each pass removes a surrogate pair whole rather than half of it.
                    while (getChineseLength(min) > size) {
                        min = min.substring(0, min.offsetByCodePoints(min.length, -1))
                    }
                    min
                }
            } catch (e: Exception) {
                return ""
            }
        }


        // 为状态栏高度预留的高度
        fun getStatusBarHeight(): Int {
            return if (UIUtils.getResources()
                    .getIdentifier("status_bar_height", "dimen", "android") > 0
            ) 25 else 0
        }

        /**
         * mContext must be a BaseActivity; any other Context fails the cast with
         * ClassCastException. The view is made focusable and focused before showSoftInput, because
         * the input method only attaches to a focused view. The caret is moved to the end of the
         * current text.
         */
        fun showEdit(et_: EditText, mContext: Context) {

            // 获取焦点
            et_.isFocusable = true
            et_.requestFocus()
            et_.isFocusableInTouchMode = true

            et_.setSelection(et_.text.length)
            val base = mContext as BaseActivity
            val inputManager = base.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager?
            inputManager?.showSoftInput(et_, 0)
        }

        /**
         * Compresses to JPEG at quality 80 into memory. A null bitmap gives an empty array.
         */
        fun bitmapBytes(bmp: Bitmap?): ByteArray {
            val output = ByteArrayOutputStream()
            bmp?.compress(Bitmap.CompressFormat.JPEG, 80, output)
            return output.toByteArray()
        }

        /**
         * 跳到应用设置界面
         */
        @JvmStatic
        fun jumpToCustomSetting(mContext: Context) {

            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity Context. The "package:"
            // URI built from the app's own package name selects this app's details page in system
            // settings.
            val intent = Intent()
            //下面这种方案是直接跳转到当前应用的设置界面。
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", mContext.packageName, null)
            intent.data = uri
            mContext.startActivity(intent)

        }

        /**
         * 设置输入框最大字数
         * @param editText editText
         * @param maxLength 最大长度
         */
        fun setEditTextMaxInput(editText: EditText, maxLength: Int = 50) {
            // Assigning filters replaces every earlier filter, including a maxLength set in layout
            // XML. The first filter returns null, which keeps each input as typed, so only the
            // LengthFilter limits the text.
            editText.filters = arrayOf(
                InputFilter { source, _, _, _, _, _ -> null },
                InputFilter.LengthFilter(maxLength)
            )
        }

        /**
         * Reads the current length once, so callers must call this again whenever the text
         * changes. Beyond 6 characters the size drops by 1 sp per extra character, with a floor of
         * 1: 10 characters with a maximum of 14 give 10 sp, and 20 characters give 1 sp.
         */
        fun setEditTextAutoSize(editText: EditText, maxSize: Int = 14) {
            var size = maxSize
            val length = editText.text.length
            if (length > 6) {
                size -= (length - 6)
            }
            editText.textSize = (if (size < 1) 1f else size.toFloat())
        }

        /**
         * 设置输入框最大字数，并禁止输入空格和换行
         * @param editText editText
         * @param maxLength 最大长度
         */
        fun setEditTextInhibitInputSpace(editText: EditText, maxLength: Int = 50) {
            // The first filter drops an inserted chunk only when it is exactly one space or
            // exactly "\n". Pasted text that contains spaces among other characters passes
            // through. The LengthFilter still caps the total length.
            editText.filters = arrayOf(
                InputFilter { source, _, _, _, _, _ ->
                    if (source == " "
                        || source.toString().contentEquals("\n")
                    ) "" else null
                }, InputFilter.LengthFilter(maxLength)
            )
        }


        /**
         * 根据路径通过FileProvider获取Uri
         *
         * @return 拍照或者访问相册后的存储路径
         */
        fun getImageUri(context: Context, fileStr: String): Uri? {
            // From Android N on, the URI comes from FileProvider with the authority
            // "<package>.provider", which must match a provider declared in the manifest.
            // getUriForFile throws IllegalArgumentException for a path outside that provider's
            // configured roots, and this propagates to the caller. Older versions get a plain file
            // URI.
            val file = File(fileStr)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    FileProvider.getUriForFile(
                        context,
                        GlobalApplication.context.packageName + ".provider",
                        file
                    )
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    null
                }
            } else {
                Uri.fromFile(file)
            }
        }

        /**
         * 判断是否包含特殊字符
         */
        fun containsSpecialChar(name: String): Boolean {
            // The pattern is compiled again on every call, and a single match anywhere makes the
            // result true.
            val p = Pattern.compile(SPECIAL_CHAR)
            val m = p.matcher(name)
            return m.find()
        }

        /**
         * Every view passed must be non-null. setVisibility further down accepts nulls and skips
         * them.
         */
        fun setViewVisible(visibility: Int, vararg args: View) {
            for (view in args) {
                view.visibility = visibility
            }
        }

        /**
         * For each item with a price and a singleDigitsNumber, the last digit of the integer part
         * is replaced and any fraction is kept. For example, "123.45" with 8 gives "128.45", and
         * "57" with 3 gives "53". Tens digits are not handled here.
         */
        fun changeLastPriceValue(priceList: MutableList<PriceTypeItem>?) {
            priceList?.forEach {
                val value = it.price
                if (!value.isNullOrEmpty() && it.singleDigitsNumber != null) {
                    val ppriiss = value.split(".")
                    it.price = ppriiss[0].substring(0, ppriiss[0].length - 1) + it.singleDigitsNumber + if (ppriiss.size == 2) {
                        ".${ppriiss[1]}"
                    } else {
                        ""
                    }
                }
            }
        }

        /**
         * Finds items whose baseTypeId equals the given item's priceTypeId and which carry a
         * computeExpression. Each one is adjusted, then used as the base in turn, so derived price
         * types down the chain are reached depth first. The baseTypeId links must not form a
         * cycle, since the recursion keeps no record of visited items.
         */
        fun changeLastPriceValue(item: PriceTypeItem, priceList: ArrayList<PriceTypeItem>,amountPrecision:Boolean? = null) {
            val itemList = priceList
            itemList.forEach {
                if (it.baseTypeId == item.priceTypeId && it.computeExpression != null) {
                    changeLastPriceItem(it,amountPrecision)
                    changeLastPriceValue(it, itemList,amountPrecision)
                }
            }
        }

        /**
         * Runs in two passes on the same item: the units digit first, then the tens digit, each
         * rereading the price left by the step before. With amountPrecision true the price is
         * rounded to a whole number first. "123.6" becomes "124", then "128" with single 8, then
         * "158" with tens 5. Without it, "123.45" becomes "128.45", then "158.45".
         */
        fun changeLastPriceItem(it: PriceTypeItem,amountPrecision:Boolean? = null) {
            val value = it.price
            if (!value.isNullOrEmpty() && it.singleDigitsNumber != null) {
                if(amountPrecision == true){
                    it.price = changeValueNoDecimal(it.price)
                }
                val ppriiss = it.price!!.split(".")
                it.price = ppriiss[0].substring(0, ppriiss[0].length - 1) + it.singleDigitsNumber + if (ppriiss.size == 2) {
                    ".${ppriiss[1]}"
                } else {
                    ""
                }
            }
            val value2 = it.price
            if (!value2.isNullOrEmpty() && it.tenDigitsNumber != null) {
                if(amountPrecision == true){
                    it.price = changeValueNoDecimal(it.price)
                }
                // Character.forDigit maps 0–9 to '0'–'9'; numbers outside that range give the null
                // character.
                it.price = tensDigitsNum(it.price, Character.forDigit(it.tenDigitsNumber!!,10))

            }
        }
        /**
         * Applies the same two-pass units and tens rewrite as the PriceTypeItem overload, this
         * time to special price items.
         */
        fun changeLastPriceItem(it: SpecialPriceTypeItem,amountPrecision:Boolean? = null) {
            val value = it.price
            if (!value.isNullOrEmpty() && it.singleDigitsNumber != null) {
                if(amountPrecision == true){
                    it.price = changeValueNoDecimal(it.price)
                }
                val ppriiss = it.price!!.split(".")
                it.price = ppriiss[0].substring(0, ppriiss[0].length - 1) + it.singleDigitsNumber + if (ppriiss.size == 2) {
                    ".${ppriiss[1]}"
                } else {
                    ""
                }
            }
            val value2 = it.price
            if (!value2.isNullOrEmpty() && it.tenDigitsNumber != null) {
                if(amountPrecision == true){
                    it.price = changeValueNoDecimal(it.price)
                }
                it.price = tensDigitsNum(it.price, Character.forDigit(it.tenDigitsNumber!!,10))
            }
        }

        /**
         * Finds the end of the integer part, either the "." or the end of the text, and overwrites
         * the character two places before it, which is the tens place. "1234.5" with '9' gives
         * "1294.5", and "7" stays "7" because its integer part is one character long. A null
         * number or digit gives "".
         */
        fun tensDigitsNum(numStr: String?, ten: Char?): String {
            if (numStr == null || ten == null) {
                return ""
            }
            var x = numStr.indexOf('.')
            if (x == -1) {
                x = numStr.length
            }
            var str = numStr
            if (x >= 2) {
                val c = numStr.toCharArray()
                c[x - 2] = ten
                str = String(c)
            }
            return str
        }


        /**
         * Splits the stored list on runs of whitespace, commas, semicolons, pipes, brackets and
         * quotes, so both "[\"12\",\"34\"]" and "12,34" give the tokens 12 and 34. A token must
         * equal id exactly, so "1" does not match "12". A null list gives false.
         */
        private fun containsPermissionId(ids: String?, id: String): Boolean {
            return ids?.split(Regex("[\\s,;|\\[\\]\"']+"))?.contains(id) == true
        }

        /**
         * Returns true when the user lacks the store, meaning access is denied, and false
         * otherwise. Super employees and a null or empty id always give false. The cached list is
         * read from preferences only while it is empty, so an empty stored value is read again on
         * every call. A toast is shown on denial unless isNoToast is true.
         */
        fun checkNoStorePermission(id: String?, isNoToast: Boolean? = null): Boolean {
            if (MUserManager.isSuperEmployee()) {
                return false
            }
            if (Constants.storeManagerPermission.isNullOrEmpty()) {
                val data: String = SpUtils.getString(
                    GlobalApplication.context,
                    Constants.key_store_manager_permission
                )
                Constants.storeManagerPermission = data
            }

            if (!id.isNullOrEmpty()) {
                if (!containsPermissionId(Constants.storeManagerPermission, id)) {
                    if (isNoToast != true) {
                        ToastUtils.showToast("暂无该店铺的操作权限，请联系管理员")
                    }
                    return true
                }
            }

            return false
        }

        /**
         * The same denial check and lazy load as checkNoStorePermission, applied to the warehouse
         * list and its own preference key.
         */
        fun checkNoStoragePermission(id: String?, isNoToast: Boolean? = null): Boolean {
            if (MUserManager.isSuperEmployee()) {
                return false
            }
            if (Constants.storageManagerPermission.isNullOrEmpty()) {
                val data: String = SpUtils.getString(
                    GlobalApplication.context,
                    Constants.key_storage_manager_permission
                )
                Constants.storageManagerPermission = data
            }

            if (!id.isNullOrEmpty()) {
                if (!containsPermissionId(Constants.storageManagerPermission, id)) {
                    if (isNoToast != true) {
                        ToastUtils.showToast("暂无该仓库的操作权限，请联系管理员")
                    }
                    return true
                }
            }

            return false
        }


        /**
         * Masks the price as "***" unless the user holds the cost-price sensitive permission.
         * Otherwise the text is returned unformatted.
         */
        fun getPriceByCostPrice(price: String?): String? {
            return if (!hasCostPricePower()) {
                "***"
            } else {
                price
            }
        }

        /**
         * Passing needCheck as false skips the mask and always formats through changeValue.
         */
        fun changeValueByCostPrice(price: String?,needCheck:Boolean = true): String {
            return if (!hasCostPricePower() && needCheck) {
                "***"
            } else {
                changeValue(price)
            }
        }

        fun hasCostPricePower(): Boolean {
            return configSensitiveIsEnable("sensitive_cost_price")
        }

        fun hasSimpleCostPricePower(): Boolean {
            return configSensitiveIsEnable("simple_sensitive_cost_price")
        }

        /**
         * Super employees see everything. For everyone else the key's value must be "1". If the
         * map is still empty after loading, the result is false, and every later call loads again
         * and posts another refresh event.
         */
        fun configSensitiveIsEnable(value: String): Boolean {
            val isSuper = MUserManager.isSuperEmployee()
            if (isSuper) {
                return true
            } else {
                if (Constants.sensitiveMap.isNullOrEmpty()) {
                    dealSensitiveData()
                }
                return configIsEnable(Constants.sensitiveMap[value])
            }
        }

        /**
         * When nothing is stored, a RefreshSensitiveList event is posted on EventBus for a
         * subscriber to act on, and the cached map is left as it was. Otherwise the map is
         * replaced and sensitiveList is rebuilt with the keys whose value is "1".
         */
        fun dealSensitiveData() {
            val data = KVUtils.get().getParcelable(
                Constants.key_sensitive_list,
                ParcelableMap::class.java
            )
            if (data?.map.isNullOrEmpty()) {
                EventBus.getDefault().post(RefreshSensitiveList())
                return
            }
            // The cast requires the stored map to be a HashMap; any other map type throws
            // ClassCastException here.
            Constants.sensitiveMap = data?.map as HashMap<String, String?>
            Constants.sensitiveList.clear()
            for ((key, value) in Constants.sensitiveMap.entries) {
                if (configIsEnable(value)) {
                    Constants.sensitiveList.add(key)
                }
            }
        }

        /**
         * The permission list is rebuilt from the auth tree while it is empty. With isSuperCheck
         * false, super employees are also checked against the list; the order-tab helpers below
         * rely on this.
         */
        fun hasPermissionCheck(data: String, isSuperCheck: Boolean = true): Boolean {
            if (Constants.rolePermissionData.isEmpty()) {
                dealUserPermission()
            }
            return if (MUserManager.isSuperEmployee() && isSuperCheck) {
                true
            } else {
                Constants.rolePermissionData.contains(data)
            }
        }

        /** 快速下单：本人维度（销售开单 appOrder_200001；采购 appPurchase_600001）。 */
        fun hasSimpleOrderPlacePermission(): Boolean {
            // True when the user holds either the sales or the purchase order-placing code.
            return hasPermissionCheck("appOrder_200001", false) ||
                    hasPermissionCheck("appPurchase_600001", false)
        }

        /**
         * 简化流水 Tab 可见：需权限 appOrder_200011 且开启配置 simple_distribution_mode。
         */
        fun hasSimpleDistributionFlowTab(): Boolean {
            // Requires both the permission code and the config flag, which is read through
            // hasConfigCheck and so must equal "1".
            return hasPermissionCheck("appOrder_200011", false) &&
                    hasConfigCheck("simple_distribution_mode")
        }

        /** 是否具备任一快速订货页签的权限 */
        fun hasAnySimpleOrderTabPermission(): Boolean {
            return hasSimpleOrderPlacePermission() ||
                    hasPermissionCheck("appOrder_200002", false) ||
                    hasPermissionCheck("appPurchase_600002", false) ||
                    hasSimpleDistributionFlowTab()
        }

        /**
         * 是否同时具备：销售历史(appOrder_200002) + 采购历史(appPurchase_600002)，或采购历史 + 简化流水 Tab。
         */
        fun isDualHeaderHistoryPlaceOrderShellMode(): Boolean {
            // True for sales plus purchase history, or for purchase history plus the flow tab.
            // Sales history with only the flow tab gives false.
            val hasSales = hasPermissionCheck("appOrder_200002", false)
            val hasPur = hasPermissionCheck("appPurchase_600002", false)
            val hasFlowTab = hasSimpleDistributionFlowTab()
            return (hasSales && hasPur) || (hasPur && hasFlowTab)
        }

        /** 简化流水入口权限，与 [hasSimpleDistributionFlowTab] 一致 */
        fun hasDistributionListPermission(): Boolean = hasSimpleDistributionFlowTab()

        /**
         * 是否展示内嵌的订单历史宿主页。
         */
        fun shouldShowEmbeddedOrderHistoryHost(): Boolean {
            // Trace of the cases after the placing check. With sales and purchase both present,
            // the dual-mode check returns false. With only purchase, the host shows unless the
            // flow tab exists, since purchase plus flow is dual mode. With only sales, it shows.
            // With neither, it shows only when the flow-tab permission is present.
            if (hasSimpleOrderPlacePermission()) return false
            val hasSales = hasPermissionCheck("appOrder_200002", false)
            val hasPur = hasPermissionCheck("appPurchase_600002", false)
            val onlyPur = hasPur && !hasSales
            if (!onlyPur && isDualHeaderHistoryPlaceOrderShellMode()) return false
            return when {
                onlyPur -> !hasSimpleDistributionFlowTab()
                hasSales && !hasPur -> true
                // 无销售无采购：仅有简化流水权限时仍展示
                !hasSales && !hasPur -> hasDistributionListPermission()
                else -> false
            }
        }

        /**
         * 处理用户功能点权限
         */
        fun dealUserPermission(data: List<HomeFunctionBean>? = null) {
            // The list is cleared first, so a failed or empty load leaves it empty and
            // hasPermissionCheck tries again on its next call. Only top-level items and their
            // direct childs are added; deeper levels are ignored, and a null code is added as "".
            // Exceptions are swallowed.
            Constants.rolePermissionData.clear()
            try {
                val userPermission: List<HomeFunctionBean>? =
                    if (data.isNullOrEmpty()) MUserManager.getAuthDataTree() else data
                userPermission?.forEach {
                    Constants.rolePermissionData.add(it.code ?: "")
                    if (!it.childs.isNullOrEmpty()) {
                        it.childs?.forEach {
                            Constants.rolePermissionData.add(it.code ?: "")
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }


        /**
         * 获取list列表查询的时间段(查以前单)
         */
        fun getListConfigTime(data: String): String {
            // Maps the configured level to a start date. Levels 3–6 pass negative day offsets to
            // TimeUtil.getFewDay. Level 7 passes 1 minus the configured day count, following the
            // same pattern: 15 days gives -14, just as the 30-day level passes -29. Level 1 and
            // any unknown level use the three-year value.
            return when (getListConfig(data)) {
                2 -> {
                    TimeUtil.getNowTimeYMD()
                }
                3 -> {
                    TimeUtil.getFewDay(-29)
                }
                4 -> {
                    TimeUtil.getFewDay(-89)
                }
                5 -> {
                    TimeUtil.getFewDay(-179)
                }
                6 -> {
                    TimeUtil.getFewDay(-364)
                }
                7 -> {
                    // A missing day setting reads as 1 from getListConfig, which gives an offset
                    // of 0.
                    TimeUtil.getFewDay(-getListConfig("simplePurchaseListDay") + 1)
                }
                else -> {
                    TimeUtil.getThreeYearDay()
                }
            }
        }


        /**
         * 获取list列表查询的时间段
         * 1、3年
         * 2、当天
         * 3、1个月
         * 4、3个月
         * 5、半年
         * 6、一年
         * 7、按配置天数
         */
        fun getListConfig(data: String): Int {
            // The config map is loaded when empty, and a missing key gives level 1. If nothing is
            // stored, the map stays empty and is loaded again on every call.
            if (Constants.listDataConfigMap.isNullOrEmpty()) {
                dealGetListConfigData()
            }
            val listDateInterval = Constants.listDataConfigMap[data] ?: 1
            return listDateInterval
        }

        fun dealGetListConfigData() {
            val data = KVUtils.get().getParcelable(
                Constants.key_list_data_config_map,
                ParcelableMapInt::class.java
            )
            // A stored map replaces the cached one as a whole. When nothing is stored, the cache
            // is left as it was.
            data?.map?.let {
                Constants.listDataConfigMap = it
            }
        }

        /**
         * 检查后台总开关是否打开
         */
        fun hasConfigCheck(data: String): Boolean {


            // simple_amount_precision holds a mode string rather than a flag. It counts as on when
            // the text contains "two_half_up"; every other key must equal "1".
            if (Constants.systemConfigMap.isNullOrEmpty()) {
                dealSystemConfigData()
            }
            //特殊处理金额精度
            if(data == "simple_amount_precision"){
                return Constants.systemConfigMap[data]?.contains("two_half_up") == true
            }
            return configIsEnable(
                Constants.systemConfigMap[data]
            )
        }

        /**
         * 获取订单成本价校验模式（0 未开启，1 提示，2 拦截）
         */
        fun getOrderCheckCostPriceMode(): Int {
            if (Constants.systemConfigMap.isNullOrEmpty()) {
                dealSystemConfigData()
            }
            // Missing or unparsable values give 0 through toInt, which means the check is off. 1
            // means prompt and 2 means intercept.
            return toInt(Constants.systemConfigMap["simple_order_check_costprice"])
        }

        /**
         * 是否开启成本价校验
         */
        fun isOrderCheckCostPriceEnabled(): Boolean = getOrderCheckCostPriceMode() > 0

        /** 是否处于「提示」模式 */
        fun isOrderCheckCostPricePrompt(): Boolean = getOrderCheckCostPriceMode() == 1

        /** 是否处于「拦截」模式 */
        fun isOrderCheckCostPriceIntercept(): Boolean = getOrderCheckCostPriceMode() == 2

        /**
         * 是否展示低于成本价提示，开启成本价校验时展示
         */
        fun shouldShowBelowCostPriceHint(): Boolean = isOrderCheckCostPriceEnabled()


        /**
         * 获取数量和金额的精度
         */
        fun getPricePrecision(): PricePrecision {
            if (Constants.systemConfigMap.isNullOrEmpty()) {
                dealSystemConfigData()
            }
            // Both choices below are substring tests on one mode string. "four_half_up" gives
            // HALF_UP with scale 4, "three" gives DOWN with 3, and a missing value gives DOWN with
            // 2.
            val precisionMode = Constants.systemConfigMap["simple_amount_precision"]
            val round = when {
                precisionMode?.contains("half_up") == true -> RoundingMode.HALF_UP
                else -> RoundingMode.DOWN
            }
            val scale = when {
                precisionMode?.contains("three") == true -> 3
                precisionMode?.contains("four") == true -> 4
                else -> 2
            }
            return PricePrecision(round, scale)
        }

        /**
         * 数量 × 单价，按配置的金额精度计算；任一值为空或无法解析时返回空串。
         */
        fun getTransMoneyByPrice(unitPrice: String?, num: String?): String {
            // Both values are trimmed and must parse as BigDecimal before SimpleArith is called.
            // Blank or malformed text returns "" instead of reaching the arithmetic.
            val prS = unitPrice?.trim()
            val nStr = num?.trim()
            if (prS.isNullOrEmpty() || nStr.isNullOrEmpty()) return ""
            if (runCatching { java.math.BigDecimal(prS) }.isFailure) return ""
            if (runCatching { java.math.BigDecimal(nStr) }.isFailure) return ""
            val pricePrecision = getPricePrecision()
            return SimpleArith.stringArith2(
                prS,
                nStr,
                3,
                pricePrecision.round,
                pricePrecision.scale
            )
        }

        /**
         * 获取对应的配置
         */
        fun dealSystemConfigData() {
            // Entries are merged into the existing map, which is not cleared first. A null skey
            // becomes the key "" and a null svalue becomes "". Nothing is loaded unless the list
            // is non-empty and its first element is non-null. If reading fails, the stored entry
            // is removed so the same blob is not read again.
            try {
                val data = KVUtils.get().getParcelable(
                    Constants.key_system_config_map,
                    SystemConfigList::class.java
                )
                if (!data?.list.isNullOrEmpty() && data?.list?.get(0) != null) {
                    data?.list?.forEach {
                        Constants.systemConfigMap[it.skey ?: ""] = it.svalue ?: ""
                    }
                }
            } catch (e: Throwable) {
                KVUtils.get().remove(Constants.key_system_config_map)
            }
        }

        /**
         * 获取对应的编辑和撤销的配置
         */
        fun dealOrderEditLimit() {
            // Stores null when nothing is saved, so getEditTime reads the store again on each call
            // until a value exists. A read failure removes the stored entry.
            try {
                val data = KVUtils.get().getParcelable(
                    "use_order_edit_limit",
                    CancelLimitDTO::class.java
                )
                Constants.orderEditLimit = data
            } catch (e: Throwable) {
                KVUtils.get().remove("use_order_edit_limit")
            }
        }

        fun getEditTime(): CancelLimitDTO? {
            if (Constants.orderEditLimit == null) {
                dealOrderEditLimit()
            }
            return Constants.orderEditLimit
        }

        /**
         * 检测配置时间扩展天数
         */
        fun checkExpirationDays(createTime: String?, day: String?): Boolean {
            // Returns true while the record is still inside its window, and also when the time or
            // day count is missing or anything fails to parse. A day count of "0" always gives
            // false. The multiplication runs in Long because of 3600L, so a large count such as 30
            // days, 2,592,000,000 ms, does not overflow Int.
            return try {
                if (day.isNullOrEmpty() || createTime.isNullOrEmpty()) {
                    return true
                }
                val dur = day.toInt()
                if (dur == 0) {
                    return false
                }
                val start = TimeUtil.simpleDateFormatAll.parse(createTime)
                if (start != null && start.time + (dur * 3600L * 24L * 1000L) < System.currentTimeMillis()) {
                    return false
                }
                true
            } catch (e: Exception) {
                true
            }
        }

        /**
         * 清除本地数据，持久化参数除外
         */
        fun cleanLocalData() {
            // Clears the "config" preferences first, then the in-memory caches. The lazy getters
            // above refill these caches on their next call from whatever is still stored.
            cleanSpValues()
            Constants.rolePermissionData.clear()
            Constants.systemConfigMap.clear()
            Constants.sensitiveMap.clear()
            Constants.sensitiveList.clear()
            Constants.listDataConfigMap.clear()
            Constants.storeManagerPermission = ""
            Constants.storageManagerPermission = ""
            Constants.hasIdentifyCustomId = null
        }

        /**
         * Keeps seven sale-order integers across the wipe: they are read first, the "config" file
         * is cleared, and they are written back. Both edits use apply on the same preferences,
         * which queues them in order, so the restore lands after the clear. A key that was missing
         * is written back as 0, so afterwards all seven exist.
         */
        private fun cleanSpValues() {
            // 存储 SharedPreferences 中指定键值对
            val sharedPref = GlobalApplication.context.getSharedPreferences(
                "config",
                Context.MODE_PRIVATE
            )
            val scan = sharedPref.getInt("KEY_SALE_ORDER_SCAN", 0)
            val add = sharedPref.getInt("KEY_SALE_ORDER_ADD", 0)
            val ai = sharedPref.getInt("KEY_SALE_ORDER_AI", 0)
            val switchAnimation = sharedPref.getInt("KEY_SALE_ORDER_SWITCH_ANIMATION", 0)
            val remark = sharedPref.getInt("KEY_SALE_ORDER_REMARK", 0)
            val address = sharedPref.getInt("KEY_SALE_ORDER_ADDRESS", 0)
            val businessTime = sharedPref.getInt("KEY_SALE_ORDER_BUSINESS_TIME", 0)

            // 清空 SharedPreferences 中所有键值对
            with(sharedPref.edit()) {
                clear()
                apply()
            }

            // 恢复存储的键值对
            with(sharedPref.edit()) {
                putInt("KEY_SALE_ORDER_SCAN", scan)
                putInt("KEY_SALE_ORDER_ADD", add)
                putInt("KEY_SALE_ORDER_AI", ai)
                putInt("KEY_SALE_ORDER_SWITCH_ANIMATION", switchAnimation)
                putInt("KEY_SALE_ORDER_REMARK", remark)
                putInt("KEY_SALE_ORDER_ADDRESS", address)
                putInt("KEY_SALE_ORDER_BUSINESS_TIME", businessTime)
                apply()
            }
        }

        /**
         * The prefix is the uppercase hex of the current milliseconds divided by 1,000,000, so it
         * changes about every 16.7 minutes. Six random characters from a 36-symbol alphabet
         * follow, giving 36^6, about 2.18 billion, suffixes per prefix.
         */
        fun genBarCode(): String {
            val s = java.lang.Long.toHexString(System.currentTimeMillis() / 1000000)
            return s.uppercase() + genRandomNum(6)
        }

        /**
         * 获得一个随机的字符串
         */
        fun genRandomNum(randomLength: Int): String {
            // nextInt(size) already returns a value from 0 to 35, so every loop pass passes the
            // range check and appends one character. A length of 0 or less gives "".
            var s = ""
            val str = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            val str2 = str.toCharArray()
            val buf = StringBuffer()
            var i = 0
            val rand = Random()
            while (i < randomLength) {
                val j = Math.abs(rand.nextInt(str2.size))
                if (j in str2.indices) {
                    buf.append(str2[j])
                    i++
                }
            }
            s = buf.toString()
            return s
        }

        /**
         * 判断是否为数字
         */
        fun isNumber(str: String?): Boolean {
            // The pattern allows zero or more digits, so "" matches. Signs and decimal points
            // fail: "-1" and "1.5" give false.
            val pattern = Pattern.compile("[0-9]*")
            val isNum = pattern.matcher(str)
            return isNum.matches()
        }

        /**
         * Empty input gives a default relative image path. A non-local path containing "psImg/" or
         * "upload/" gets a resize query for the given height, unless it already has one. For
         * example, "upload/a.jpg" gives "upload/a.jpg?x-oss-process=image/resize,h_260".
         */
        fun dealPicUrl(picUrl: String?, high: Int = 260): String? {
            var url = picUrl
            if (picUrl.isNullOrEmpty()) {
                url = "/psImg/ic_yeb_default.png"
            } else if (!picUrl.startsWith("/storage") && (picUrl.contains("psImg/") || picUrl.contains(
                    "upload/"
                )) && !picUrl.contains(
                    "?x-oss-process="
                )
            ) {
                url = "$picUrl?x-oss-process=image/resize,h_$high"
            }
            return url
        }

        /**
         * 处理价格显示
         */
        fun dealPriceByCostPrice(data: String?): Spannable? {
            // A masked price comes back as plain "***" with no currency sign. Otherwise the "¥" at
            // index 0 is set to 10 dip, because the true flag in AbsoluteSizeSpan means dip.
            val price = changeValueByCostPrice(data)
            if (price.contains("*")) {
                return SpannableString(price)
            }
            val sb =
                SpannableString("¥ ${changeValueByCostPrice(data)}")
            sb.setSpan(
                AbsoluteSizeSpan(10, true),
                0,
                1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            ) //flag表示起始位置是否包括当前字符（前包后定）
            return sb
        }

        /**
         * 处理价格显示
         */
        fun dealPrice(data: String?, size: Int = 10, scale: Int = 4): Spannable? {
            // size is in dip, and scale goes to changeValue, so scale 2 turns "3.456" into "¥
            // 3.46" with a smaller sign.
            val sb =
                SpannableString("¥ ${changeValue(data, false, scale)}")
            sb.setSpan(
                AbsoluteSizeSpan(size, true),
                0,
                1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            ) //flag表示起始位置是否包括当前字符（前包后定）
            return sb
        }

        /**
         * 处理价格显示调整金额符号大小
         */
        fun dealPriceMul(data: String?): Spannable? {
            // Every "¥" in the text gets the 10 dip span, so "¥1 + ¥2" has both signs shrunk. Null
            // gives an empty spannable.
            if (data == null) {
                return SpannableString("")
            }
            val sb = SpannableString(data)
            for (i in 0 until sb.length) {
                val word = sb[i].toString()
                if ("¥" == word) {
                    sb.setSpan(AbsoluteSizeSpan(10, true), i, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) //flag表示起始位置是否包括当前字符（前包后定）
                }
            }
            return sb
        }


        /**
         * 处理价格显示
         */
        fun dealPrice(data: Double?): Spannable? {
            // Same display as the String overload, with a four-decimal value formatted from a
            // Double.
            val sb =
                SpannableString("¥ ${changeValue(data)}")
            sb.setSpan(
                AbsoluteSizeSpan(10, true),
                0,
                1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            ) //flag表示起始位置是否包括当前字符（前包后定）
            return sb
        }

        /**
         * 异常转String
         */
        fun exception(t: Throwable?): String? {
            // Captures the whole printed stack trace, causes included, into memory. Converting the
            // stream to text uses the platform default charset.
            val e: String?
            if (t == null) {
                return null
            }
            val baos = ByteArrayOutputStream()
            try {
                t.printStackTrace(PrintStream(baos))
            } finally {
                baos.close()
            }
            e = baos.toString()
            return e
        }

        /**
         * 根据列表与刷新控件的高度设置列表高度
         */
        fun setRvListHeight(
            rv_list: RecyclerView?,
            srl_list: SmartRefreshLayout,
            size: Int? = 0
        ) {
            // The measurement is posted to srl_list so that both measuredHeight values are read
            // after a layout pass. Reading them here could give 0. A null list does nothing.
            if (rv_list == null) {
                return
            }
            srl_list.post { setRvListHeightLate(rv_list, srl_list, size) }
        }

        private fun setRvListHeightLate(
            rv_list: RecyclerView,
            srl_list: SmartRefreshLayout,
            size: Int? = 0
        ) {
            // The list gets the refresh layout's fixed height in two cases: it is at least as tall
            // as that layout and the layout is over 50 px, or size is 6 or more. Otherwise it gets
            // MATCH_PARENT. For example, a list of 800 px inside 600 px gets 600. Reassigning
            // layoutParams makes the view lay out again.
            val set = rv_list.layoutParams
            if ((rv_list.measuredHeight >= srl_list.measuredHeight && srl_list.measuredHeight > 50)
                || (size ?: 0) >= 6
            ) {
                set.height = srl_list.measuredHeight
            } else {
                set.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            rv_list.layoutParams = set
        }


        fun getAfterText(text: String, maxLength: Int): String {
            // Appends one full-width space for each missing width unit, so "ab" (width 2) with
            // maxLength 5 gives "ab" plus three spaces. When the text is already at or past
            // maxLength, the result is an empty string, not the text.
            val spaceLength = maxLength - getChineseLength(text)
            return if (spaceLength > 0) {
                StringBuffer(text).apply {
                    for (i in 0 until spaceLength) {
                        append("　")
                    }
                }.toString()
            } else {
                ""
            }
        }


        fun getAppendText(text: String, maxLength: Int): String {
            // Returns only the padding that getAfterText would append, without the text itself.
            val spaceLength = maxLength - getChineseLength(text)
            return if (spaceLength > 0) {
                StringBuffer().apply {
                    for (i in 0 until spaceLength) {
                        append("　")
                    }
                }.toString()
            } else {
                ""
            }
        }

        /**
         * 获取可用IP
         */
        fun getLocalIpAddress(): InetAddress? {
            // Returns the first non-loopback address without ":", which rules out IPv6, in the
            // order the interfaces are listed. It gives null when none is found or the lookup
            // throws.
            var address: InetAddress? = null
            try {
                val en = NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    val ni = en.nextElement()
                    val enumIpAddr = ni.inetAddresses
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress = enumIpAddr.nextElement()
                        if (!(inetAddress.isLoopbackAddress) && inetAddress.hostAddress.indexOf(
                                ":"
                            ) == -1
                        ) {
                            address = inetAddress
                            break
                        }
                    }
                    if (address != null) {
                        break
                    }
                }
            } catch (ex: SocketException) {
                ex.printStackTrace()
            }
            return address
        }

        /**
         * Each product's location is set to the index at which its manufacturerCode first appears,
         * with null codes forming their own group. Both sorts are stable, so the last one groups
         * equal codes in first-appearance order. Codes B, A, B, C get locations 0, 1, 0, 2 and end
         * as B, B, A, C.
         */
        fun sortByCode(orderDetailList: ArrayList<ProductBeanNew>?) {
            val codeList = ArrayList<String?>()
            orderDetailList?.forEach { product ->
                if (codeList.contains(product.manufacturerCode)) {
                    product.location = codeList.indexOf(product.manufacturerCode)
                } else {
                    codeList.add(product.manufacturerCode)
                    product.location = codeList.size - 1
                }
            }

            orderDetailList?.sortBy { it.manufacturerCode }
            orderDetailList?.sortBy { it.location }
        }


        /**
         * Trims characters up to and including space from both ends, then removes newline
         * characters. Carriage returns inside the text remain.
         */
        fun strReplace(str: String): String {
            val x = str.trim { it <= ' ' }
            return x.subSequence(0, x.length).toString().replace("\\n".toRegex(), "")
        }

        /**
         * 监听输入法收起，收起且输入框仍有焦点时回调 listener
         */
        @JvmStatic
        fun addInputMethodVisibleListener(
            llSearch: View,
            etView: EditText?,
            listener: (() -> Unit)?
        ): ViewTreeObserver.OnGlobalLayoutListener {
            // Weak references keep this listener from holding the views alive. The caller must
            // remove the returned listener from the view tree observer when done. The keyboard
            // counts as shown when the root height minus the visible frame's bottom is over 200
            // px.
            val weakLlSearch = WeakReference(llSearch)
            val weakEt = WeakReference(etView)
            // Starts as true, so layouts that happen before the keyboard first appears fire
            // nothing. Only a change from shown to hidden calls listener, once, posted to the edit
            // text.
            var alreadyHint = true
            val onGlobalListener = ViewTreeObserver.OnGlobalLayoutListener {
                if (weakEt.get()?.hasFocus() != true) return@OnGlobalLayoutListener
                val rect = Rect()
                weakLlSearch.get()?.getWindowVisibleDisplayFrame(rect)
                val threshold = weakLlSearch.get()?.rootView?.height?.minus(rect.bottom) ?: 0
                if (threshold > 200) { // 键盘显示了
                    alreadyHint = false
                } else {
                    if (alreadyHint) return@OnGlobalLayoutListener
                    alreadyHint = true
                    weakEt.get()?.also {
                        // 仅在输入框仍有焦点时回调
                        if (it.hasFocus()) {
                            it.post {
                                listener?.invoke()
                            }
                        }
                    }
                }
            }
            weakLlSearch.get()?.viewTreeObserver?.addOnGlobalLayoutListener(onGlobalListener)
            return onGlobalListener
        }


        /**
         * Returns nothing, so the listener cannot be removed later, and the views are captured
         * strongly for the life of the view tree. The bottom view is hidden and made non-clickable
         * once when the keyboard appears. It is restored, and listener is called, once when the
         * keyboard goes away.
         */
        fun registerBottomViewGone(view: View?, bottomView: View?, listener: (() -> Unit)? = null) {
            var alreadyHint = true
            view?.viewTreeObserver?.addOnGlobalLayoutListener {
                val rect = Rect()
                view.getWindowVisibleDisplayFrame(rect)
                val threshold = view.rootView?.height?.minus(rect.bottom) ?: 0
                if (threshold > 200) { // 键盘显示了
                    if (alreadyHint) {
                        alreadyHint = false
                        bottomView?.isClickable = false
                        bottomView?.visibility = View.GONE
                    }
                } else {
                    if (!alreadyHint) {
                        alreadyHint = true
                        bottomView?.isClickable = true
                        bottomView?.visibility = View.VISIBLE
                        listener?.invoke()
                    }
                }
            }
        }

        /**
         * Focus is taken at once, and the keyboard request waits 250 ms. Flag 1 is SHOW_IMPLICIT.
         */
        fun requestFocus(et_search: EditText?) {
            // 获取焦点
            et_search?.isFocusable = true
            et_search?.requestFocus()
            et_search?.isFocusableInTouchMode = true
            et_search?.postDelayed({
                val inputManager =
                    et_search.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                            as InputMethodManager
                inputManager.showSoftInput(et_search, 1)
            }, 250)
        }

        /**
         * 判断打印是否需要截取部分商品名称
         */
        fun needCutPrintGoodsName(goodsName: String?): Boolean {
            // Names are cut only when the complete-name config is off and the display width
            // exceeds Constants.PRINT_CUT_GOODS.
            return !hasConfigCheck("print_complete_goods_name") &&
                    getChineseLength(goodsName) > Constants.PRINT_CUT_GOODS
        }

        /**
         * 判断打印是否需要截取商品编码
         */
        fun needCutPrintCode(code: String?): Boolean {
            // The polarity is the reverse of the name check: codes are cut only when the limit
            // config is on and the width exceeds Constants.PRINT_CUT_CODE.
            return hasConfigCheck("print_manufacturer_code_limit") &&
                    getChineseLength(code) > Constants.PRINT_CUT_CODE
        }

        /**
         * A size equal to Constants.SALE_ORDER_MAX is still allowed. Only a larger one shows the
         * toast and returns false.
         */
        fun checkGoodsSize(size: Int): Boolean {
            return if (size > Constants.SALE_ORDER_MAX) {
                ToastUtils.showToast("至多添加${Constants.SALE_ORDER_MAX}行商品，当前已添加${size}行，请删款.")
                false
            } else {
                true
            }
        }

        @JvmStatic
        fun afterGoodsAddSuccess(size: Int) {
            // There are three bands: above the maximum, within 50 rows of it (inclusive), and
            // everything else. At exactly the maximum the second band applies with 0 rows
            // remaining.
            val msg = when {
                // 超过上限，提示及时删款
                size > Constants.SALE_ORDER_MAX -> {
                    "添加成功！最多添加${Constants.SALE_ORDER_MAX}行商品，已添加${size}行，请及时删款."
                }
                // 50条以内，提前预警：此时最多可再加多少
                size >= (Constants.SALE_ORDER_MAX - 50) -> {
                    val remain = Constants.SALE_ORDER_MAX - size
                    "添加成功！最多添加${Constants.SALE_ORDER_MAX}行商品，还可添加${remain}行."
                }
                // 正常范围
                else -> {
                    "添加成功."
                }
            }
            ToastUtils.showToast(GlobalApplication.context, msg)
        }

        /**
         * Without BLUETOOTH_CONNECT on Android 12 and later, "" is returned before the device name
         * is read. A device with no name is looked up by address in Constants.specialDeviceMap,
         * and "" is returned when it is not there.
         */
        fun getDeviceName(item: BluetoothDevice): String {
            if (!checkBluetoothConnectPermission()) {
                return ""
            }
            return (if (item.name.isNullOrEmpty()) Constants.specialDeviceMap[item.address] else item.name)
                ?: ""
        }

        /**
         * 可使用的蓝牙打印机名称-截取名
         */
        val printerBlePrinterName: Array<String> = arrayOf(
            "KM118",
            "KMQS",
            "MPM-E52"
        )

        /**
         * A name counts when it starts with any entry of printerBlePrinterName. Null gives false.
         */
        fun isBlePrinter(deviceName: String?): Boolean {
            printerBlePrinterName.forEach {
                if (deviceName?.startsWith(it) == true) {
                    return true
                }
            }
            return false
        }

        // 解析设备名称
        fun parseDeviceName(scanResult: ScanResult): String? {
            // Without the connect permission this returns "", while an unnamed device whose record
            // has no name gives null. Below API 33 the device name is returned directly and may be
            // null.
            if (!checkBluetoothConnectPermission()) {
                return ""
            }
            if (Build.VERSION.SDK_INT >= 33) {
                if (scanResult.device.name.isNullOrEmpty()) {
                    // 解析广播数据
                    val scanRecord = scanResult.scanRecord
                    if (scanRecord != null) {
                        var offset = 0
                        val data = scanRecord.bytes
                        // The advertising record is a series of entries, each made of a length
                        // byte, a type byte and then length minus 1 data bytes. Types 0x08 and
                        // 0x09 are the Bluetooth shortened and complete local name. For example,
                        // bytes 05 09 'T' 'E' 'S' 'T' give "TEST".
                        while (offset < data.size) {
                            val length = data[offset].toInt() and 0xFF
                            // A zero length byte holds no entry, so the scan steps one byte past
                            // it.
                            if (length == 0) {
                                offset++
                                continue
                            }
                            val type = data[offset + 1].toInt() and 0xFF
                            // 解析广播数据中的名称字段
                            if (type == 0x08 || type == 0x09) {
                                val nameBytes = data.copyOfRange(offset + 2, offset + length + 1)
                                return nameBytes.toString(Charsets.UTF_8)
                            }
                            offset += length + 1
                        }
                    }
                    return null
                } else {
                    return scanResult.device.name
                }
            } else {
                return scanResult.device.name
            }
        }

        //不是null 或者不是0
        fun isNull(num: Int?): String {
            return if (num == null || num == 0) "0" else num.toString()
        }

        fun checkBluetoothConnectPermission(): Boolean {
            // The BLUETOOTH_CONNECT runtime permission exists from API 31. Older versions need no
            // runtime check here and return true.
            return if (Build.VERSION.SDK_INT >= 31) {
                checkPermission(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                true
            }
        }

        /**
         * permission must be non-null; null fails the !! assertion with NullPointerException.
         */
        fun checkPermission(permission: String?): Boolean {
            return (ContextCompat.checkSelfPermission(
                GlobalApplication.context,
                permission!!
            ) == PackageManager.PERMISSION_GRANTED)
        }

        /**
         * Null counts as 0, and 0 counts with the non-negatives. So (0, 5) gives true, (-1, 0)
         * gives false and (-2, -3) gives true.
         */
        fun isSignEqual(a: Int?, b: Int?): Boolean {
            return ((a ?: 0) >= 0 && (b ?: 0) >= 0 || (a ?: 0) < 0 && (b ?: 0) < 0)
        }

        /**
         * UTF-8解码
         * @param str 原始字符串
         * @return 解码后的字符串
         */
        fun utf8Decode(str: String?): String {
            if (str.isNullOrEmpty()) {
                return ""
            }
            try {
                // Form decoding turns "+" into a space. A malformed "%" escape throws and is
                // caught, giving "".
                return URLDecoder.decode(str, StandardCharsets.UTF_8.toString())

            } catch (uee: Exception) {
                return ""
            }
        }

        /**
         * UTF-8编码
         * @param str 原始字符串
         * @return 编码后的字符串
         */
        fun utf8Encode(str: String?): String {
            if (str.isNullOrEmpty()) {
                return ""
            }
            try {
                // Form encoding turns a space into "+" and "~" into "%7E". URLEncoder leaves "*"
                // unchanged, so it is replaced with "%2A" afterwards.
                return URLEncoder.encode(str, "UTF-8").replace("*", "%2A")
            } catch (uee: Exception) {
                return ""
            }
        }

        /**
         * 竖排打印排列
         */
        fun VerticalArrangement(str: String): String {
            try {
                val cupArray = str.toCharArray()
                when {
                    cupArray.isEmpty() -> return ""
                    cupArray.size < 5 -> {
                        var s = ""
                        for (i in 0 until cupArray.size) {
                            s = if (i == 0) {
                                "${cupArray[i]}"
                            } else {
                                s + "\n" + cupArray[i]
                            }
                        }
                        return s
                    }
                    else -> {
                        return when (cupArray.size) {
                            5 -> {
                                var s = ""
                                s = s + cupArray[0] + cupArray[4] + "\n"
                                s = s + cupArray[1] + "　" + "\n"
                                s = s + cupArray[2] + "　" + "\n"
                                s = s + cupArray[3] + "　"
                                s
                            }
                            6 -> {
                                var s = ""
                                s = s + cupArray[0] + cupArray[4] + "\n"
                                s = s + cupArray[1] + cupArray[5] + "\n"
                                s = s + cupArray[2] + "　" + "\n"
                                s = s + cupArray[3] + "　"
                                s
                            }
                            7 -> {
                                var s = ""
                                s = s + cupArray[0] + cupArray[4] + "\n"
                                s = s + cupArray[1] + cupArray[5] + "\n"
                                s = s + cupArray[2] + cupArray[6] + "\n"
                                s = s + cupArray[3] + "　"
                                s
                            }
                            else -> {
                                var s = ""
                                s = s + cupArray[0] + cupArray[4] + "\n"
                                s = s + cupArray[1] + cupArray[5] + "\n"
                                s = s + cupArray[2] + cupArray[6] + "\n"
                                s = s + cupArray[3] + cupArray[7]
                                s
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                return str
            }
        }


        /**
         * Keeps the items of b that occur in a, in b's order and with b's duplicates. For example,
         * a = [x, y] and b = [y, z, x, y] give [y, x, y]. Null for either list gives an empty
         * list.
         */
        fun sortAFromB(a: ArrayList<String>?, b: ArrayList<String>?): ArrayList<String> {
            val list = ArrayList<String>()
            b?.forEach {
                if (a?.contains(it) == true) {
                    list.add(it)
                }
            }
            return list
        }

        /**
         * Null views are skipped, unlike setViewVisible.
         */
        fun setVisibility(visibility: Int, vararg ids: View?) {
            for (id in ids) {
                id?.visibility = visibility
            }
        }

        /**
         * Caches and login state are cleared before navigating, so the login screen starts with no
         * cached permissions or config.
         */
        fun jumpLogin() {
            Constants.todayIsEnableDate = null
            cleanLocalData()
            MUserManager.saveHouseStatus(false)
            MUserManager.setLogin(false)
            JumpUtil.jumpToLogin()
        }

        /**
         * 将任意集合转换为 ArrayList
         */
        inline fun <T> Collection<T>.toArrayList(): ArrayList<T> {
            // 直接调用 ArrayList 的构造函数
            return ArrayList(this)
        }

        /**
         * Does nothing unless mobIsXDLPda is true. sendBroadcast returns no result, so nothing
         * here confirms that the scanner applied the mode.
         */
        fun changePdaScanType( useEdit: Boolean = true){
            if(!mobIsXDLPda()){
                return
            }
            val intent = Intent("ACTION_BAR_SCANCFG")
            if(useEdit){
                //光标模式
                intent.putExtra("EXTRA_SCAN_MODE",1)
            }else{
                //复位
                intent.putExtra("EXTRA_SCAN_MODE",3)
            }
            GlobalApplication.context.sendBroadcast(intent)
        }

        /**
         * The check is an exact, case-sensitive comparison against Build.BRAND.
         */
        fun mobIsXDLPda():Boolean{
            return "Newland" == Build.BRAND
        }

        /**
         * 文字是消费还是拿货
         */
        fun String.replaceCollectWithTenant(): String {
            // When the tenant is retail, every occurrence of the first word becomes the second;
            // otherwise the reverse, with null counting as not retail. Applying it twice under the
            // same setting gives the same text as applying it once.
            return if (Constants.tenantTypeIsRetail == true) {
                replace("拿货", "消费")
            } else {
                replace("消费", "拿货")
            }
        }

        fun getScanOffset():Int{
            // 155 dp converted to pixels and negated.
            return -com.peltafen.utils.utils.UIUtils.dip2px(GlobalApplication.context, 155)
        }


        fun fullScreenScan(): Boolean {
            val vivo = Build.BRAND == "vivo"
            return true
        }

        /**
         * 手机号隐私化 以前3位和最后4位来区分，中间隐藏
         */
        fun mobileEncrypt(mobile: String?): String? {
            // The number comes back unmasked when it is empty or when the user may see customer
            // phone numbers. Otherwise non-digit characters are dropped first, so "123-4567-8901"
            // is handled as "12345678901".
            if(mobile.isNullOrEmpty() || configSensitiveIsEnable("sensitive_customer_phone") ){
                return mobile
            }
            // 提取纯数字字符串
            val digits = StringBuilder()
            for (char in mobile) {
                if (char.isDigit()) {
                    digits.append(char)
                }
            }

            val cleanNumber = digits.toString()

            // 根据数字长度进行脱敏
            return when {
                cleanNumber.length <= 3 -> "***"  // 长度较短，返回全部隐藏
                cleanNumber.length <= 7 -> {
                    val prefix = cleanNumber.substring(0, 3)
                    prefix + "*".repeat(cleanNumber.length - 3)
                }
                else -> {
                    val prefix = cleanNumber.substring(0, 3)
                    val suffix = cleanNumber.takeLast(minOf(4, cleanNumber.length - 7))
                    "${prefix}****${suffix}"
                }
            }

        }

        /**
         * 价格乘以数量（带精度控制）
         */
        fun multiplyAsString(a: String?, b: String?, scale: Int = 4): String {
            // Null or unparsable operands count as 0. stripTrailingZeros followed by toPlainString
            // gives "10" for "2.50" × "4", never "1E+1".
            val decimalA = a?.toBigDecimalOrNull() ?: BigDecimal.ZERO
            val decimalB = b?.toBigDecimalOrNull() ?: BigDecimal.ZERO
            val result = decimalA.multiply(decimalB)
                .setScale(scale, RoundingMode.HALF_UP)
                .stripTrailingZeros()
            return result.toPlainString()
        }


    }


}

/**
 * 监听软键盘收起：输入框有焦点且键盘由弹出变为隐藏时回调 listener
 */
fun addInputVisibleListener(llSearch: View, etView: EditText?,listener: (()->Unit)?): ViewTreeObserver.OnGlobalLayoutListener {
    // Works like addInputMethodVisibleListener. Here the listener is registered inside also,
    // before it is returned, and the caller must remove it when done.
    var alreadyHint = true
    val llWeakReference = WeakReference(llSearch) //定义一个弱引用
    val etWeakReference = WeakReference(etView) //定义一个弱引用
    return ViewTreeObserver.OnGlobalLayoutListener {
        if(etWeakReference.get()?.hasFocus() != true) return@OnGlobalLayoutListener
        val r = Rect()
        llWeakReference.get()?.getWindowVisibleDisplayFrame(r)  //获取窗口的可见区域
        val screenHeight: Int = llWeakReference.get()?.rootView?.height ?: 0  //获取根视图的高度
        // 此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
        val heightDifference: Int = screenHeight - r.bottom
        if (heightDifference > 200) {  //高度差大于200视为键盘弹出
            alreadyHint = false //键盘弹出
        } else { //键盘隐藏
            // Starts as true, so layouts before the keyboard first appears fire nothing. Only a
            // change from shown to hidden posts listener.
            if(alreadyHint) return@OnGlobalLayoutListener
            alreadyHint = true
            if(etWeakReference.get()?.hasFocus() == true){
                etWeakReference.get()?.post { listener?.invoke() }
            }
        }
    }.also {
        llWeakReference.get()?.viewTreeObserver?.addOnGlobalLayoutListener(it)
    }
}

fun ArrayList<ProductBean>?.productBeanToOrderProduct(
    isUseCostPrice: Boolean = false,
    isNeedId: Boolean = true
):ArrayList<OrderProductBean>?{
    // orderSort is the 1-based position in the list. The two config flags are read straight from
    // Constants.systemConfigMap, without the lazy load in hasConfigCheck, so the map must already
    // be loaded or both flags read as off.
    return this?.mapIndexedTo(ArrayList<OrderProductBean>()) { index, item ->
        val goodsId = item.goodsId
        // When the product has no skuId, the id of the first SKU is used.
        val skuId = item.skuId ?: (item.simpleGoodsSkuVOList?.getOrNull(0)?.id)
        val skuCode = item.simpleGoodsSkuVOList?.getOrNull(0)?.skuCode
        // Both ids are kept only when both are present. goodsId alone is also kept when the
        // multi-spec flag is "1".
        val validSelectedMapping = !goodsId.isNullOrEmpty() && !skuId.isNullOrEmpty()
        // Floating conversion needs the config value "1" and isFloat() equal to 1 on the product.
        val floatingEnabled = MpsUtils.toInt(Constants.systemConfigMap["floating_conversion_enabled"]) == 1 && item.isFloat() == 1
        val isMulti = MpsUtils.toInt(Constants.systemConfigMap["multi_spec_flag"]) == 1
        // For floating products the assist-unit ratio and sale flags apply only when isAdd() is
        // true, and other items send 0 for the assist flags. When floating is off, the base and
        // assist quantity and name fields are sent as null.
        OrderProductBean(
            //part1
            goodsId = if(validSelectedMapping || isMulti) goodsId else null,
            goodsName = item.goodsName,
            specName = item.specName,
            manufacturerCode = item.manufacturerCode,
            num = item.num,
            unitName = item.unitName?:"",
            remark = item.remark,
            generationRemark = item.generationRemark,
            //part2
            skuId = if (validSelectedMapping) skuId else null,
            skuCode = skuCode,
            uniqueId = item.uniqueId,
            ratio = if(floatingEnabled && item.isAdd() == true) FloatingConversionUtils.assistUnit(item)?.ratio ?: item.floatingAssistUnitRatio ?: item.ratio else item.ratio,
            isSale = item.resolveSubmitOrderUnitIsSale(floatingEnabled),
            isPrice = 1,
            assistUnitIsSale = if(floatingEnabled && item.isAdd() == true) item.floatingAssistUnitIsSale else 0,
            assistUnitIsPrice = if(floatingEnabled && item.isAdd() == true) item.floatingAssistUnitIsPrice else 0,
            isAdd = item.isAdd() ?: false,
            picUrl = item.picUrl,
            picUrls = item.picUrls,
            orderSort = "${index + 1}",
            baseNum = if(floatingEnabled) item.floatingBaseNum ?: item.baseNum ?: "" else null,
            baseUnitName = if(floatingEnabled) item.baseUnitName ?: "" else null,
            assistUnitNum = if(floatingEnabled) item.floatingAssistNum ?: item.assistUnitNum ?: "" else null,
            assistUnitName = if(floatingEnabled) item.assistUnitName ?: "" else null,
            isFloat = if(floatingEnabled) 1 else null,
            goodsBarCode = item.goodsBarCode
        ).apply {
            // id is copied only when isNeedId is true. With isUseCostPrice, the price comes from
            // costPriceLocal instead of unitPrice.
            if(isNeedId) id = item.id
            unitPrice = if(isUseCostPrice) item.costPriceLocal else item.unitPrice
        }
    }
}

fun ArrayList<ProductBean>?.productBeanToOrderProductForSubmit(
    orderGenerationRemark: String?,
    isUseCostPrice: Boolean = false,
    isNeedId: Boolean = true
):ArrayList<OrderProductBean>?{
    // Null input gives null. Afterwards, every row with an empty or zero assist quantity drops its
    // assist number and name. With floating enabled, rows without a goodsId get isSale 0. An empty
    // order-level remark blanks generationRemark on every row.
    return this
        .productBeanToOrderProduct(
            isUseCostPrice = isUseCostPrice,
            isNeedId = isNeedId
        )?.apply {
            forEach { orderProductBean ->
                if(orderProductBean.assistUnitNum.isNullOrEmpty() || MpsUtils.toDouble(orderProductBean.assistUnitNum) == 0.0){
                    orderProductBean.assistUnitNum = null
                    orderProductBean.assistUnitName = null
                }
                if(FloatingConversionUtils.isEnabled() && orderProductBean.goodsId.isNullOrEmpty()){
                    orderProductBean.isSale = 0
                }
            }
            if(orderGenerationRemark.isNullOrEmpty()){
                forEach { orderProductBean ->
                    orderProductBean.generationRemark = ""
                }
            }
        }
}

/**
 * 解析提交下单时商品的 isSale：
 * - 优先使用顶层 isSale
 * - 为空时读取当前下单单位上的 isSale：浮动启用时读取当前 priceUnit，普通模式时读取当前 currentOrderUnit
 * - 仍为空时，加单商品返回 1，否则返回 null
 */
private fun ProductBean.resolveSubmitOrderUnitIsSale(floatingConversionEnabled: Boolean): Int? {
    val topLevelSale = isSale()
    if (topLevelSale != null) return topLevelSale

    val currentOrderUnit = if (floatingConversionEnabled) {
        FloatingConversionUtils.priceUnit(this)
    } else {
        resolveCurrentOrderUnit()
    }
    return currentOrderUnit?.isSale() ?: if (isAdd() == true) 1 else null
}

/**
 * 根据商品当前 unitId / unitName，从 SKU 的 simpleGoodsUnitVOList 中解析“当前下单单位”，
 * 都未匹配时回退到单位名相同的浮动临时辅助单位。
 */
private fun ProductBean.resolveCurrentOrderUnit(): ProductUnitBean? {
    val units = simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList.orEmpty()
    // Only the first SKU's units are searched. The null checks stop a unit with a null id or name
    // from matching a product whose unitId or unitName is also null.
    return units.firstOrNull { it.id == unitId && unitId != null }
        ?: units.firstOrNull { it.unitName == unitName && unitName != null }
        ?: floatingTemporaryAssistUnit?.takeIf { it.unitName == unitName }
}

/**
 * With isGd, a row is dropped only when all four fields are empty. Otherwise a row needs a nonzero
 * num and a non-empty goodsName, so a row with num "0" or with no name is removed.
 */
fun ArrayList<ProductBean>?.filterValidOrderProducts(isGd: Boolean = false):ArrayList<ProductBean>?{
    return this?.filterTo(ArrayList<ProductBean>()) {
        if (isGd) !(it.goodsName.isNullOrEmpty()
                && it.unitName.isNullOrEmpty()
                && it.num.isNullOrEmpty()
                && it.unitPrice.isNullOrEmpty()) else MpsUtils.toDouble(it.num) != 0.0 && !it.goodsName.isNullOrEmpty()
    }
}

/** The same check as an extension, as SimpleDistributionDetailAdapter calls it. */
@JvmName("isEditHasValueExtension")
fun String?.isEditHasValue(): Boolean = isEditHasValue(this)

/**
 * True only for text that parses to a nonzero number. Null, empty, zero and unparsable text give
 * false.
 */
fun  isEditHasValue(price:String?):Boolean{
    return try {
        if (price.isNullOrEmpty() || price.toDouble() == 0.0) {
            false
        } else {
            true
        }
    } catch (e: Exception) {
        false
    }
}

/**
 * 获取SimpleArith.sub的值，返回处理后的字符串
 */
fun numSubStr(str1: String?, str2: String?, roundingMode: RoundingMode? = null, scale: Int? = null): String {
    // A null operand counts as "0". The default rounding is HALF_UP at scale 4.
    val str1Vale = str1 ?: "0"
    val str2Vale = str2 ?: "0"
    return MpsUtils.toString(SimpleArith.sub(str1Vale,str2Vale,roundingMode ?: RoundingMode.HALF_UP, scale ?: 4))
}

/**
 * 获取SimpleArith.add的值，返回处理后的字符串
 */
fun numAddStr(str1: String?, str2: String?, roundingMode: RoundingMode? = null, scale: Int? = null): String {
    // A null operand counts as "0", with the same default HALF_UP rounding at scale 4 as
    // numSubStr.
    val str1Vale = str1 ?: "0"
    val str2Vale = str2 ?: "0"
    return MpsUtils.toString(SimpleArith.add(str1Vale,str2Vale,roundingMode ?: RoundingMode.HALF_UP, scale ?: 4))
}

/**
 * 获取SimpleArith.mul的值，返回处理后的字符串
 */
fun numMulStr(str1: String?, str2: String?, roundingMode: RoundingMode? = null, scale: Int? = null): String? {
    // safeVale maps null, blank, "-", "+" and "." all to "0", so any such operand makes the
    // product "0".
    val str1Vale = str1.safeVale() ?: "1"
    val str2Vale = str2.safeVale()
    return MpsUtils.toString(SimpleArith.mul(str1Vale,str2Vale
        ?: "1",roundingMode ?: RoundingMode.HALF_UP, scale ?: 4))
}

/**
 * 获取SimpleArith.div的值，返回处理后的字符串
 */
fun numDivStr(str1: String?, str2: String?, roundingMode: RoundingMode? = RoundingMode.HALF_UP): String? {
    // Both operands pass through safeVale, so a null or partial dividend or divisor reaches
    // SimpleArith.div as "0".
    val str1Vale = str1.safeVale() ?: "1"
    val str2Vale = str2.safeVale()
    return MpsUtils.toString(SimpleArith.div(str1Vale,str2Vale ?: "1",roundingMode ?: RoundingMode.HALF_UP))
}

/**
 * 获取BigDecimal().divide的值（向下取整），返回BigDecimal
 */
fun numDivRound(str1: String?, str2: String?, keepDecimals: Boolean = false): BigDecimal {
    // A null, zero or unparsable divisor returns the dividend as a BigDecimal, and a null dividend
    // then gives 0. Division truncates toward zero: "7" ÷ "2" gives 3, or 3.5000 with
    // keepDecimals, and "-7" ÷ "2" gives -3.
    if(str2 == null || MpsUtils.toDouble(str2) == 0.0) return BigDecimal(str1 ?: "0")
    if(str1 == null) return BigDecimal.ZERO
    return if (keepDecimals) {
        BigDecimal(str1.safeVale()!!).divide(BigDecimal(str2.safeVale()!!),4, RoundingMode.DOWN)
    }else{
        BigDecimal(str1.safeVale()!!).divide(BigDecimal(str2.safeVale()!!),0, RoundingMode.DOWN)
    }
}

/**
 * Returns "0" for the same partial inputs that checkPriceResetZero accepts, null included, and
 * leaves any other text unchanged.
 */
private fun String?.safeVale():String?{
    return if (MpsUtils.checkPriceResetZero(this)) "0" else this
}
