package com.talderia.core.utils

import com.peltafen.utils.utils.StringUtils
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 简述: 精度相关计算工具
 */
object SimpleArith {
    /**
     * This is the default number of decimal places for every operation, not only division.
     */
    const val DEF_DIV_SCALE = 4
    const val TYPE_ADD = 1
    const val TYPE_SUBTRACT = 2
    const val TYPE_MULTIPLY = 3
    const val TYPE_DIVIDE = 4

    /**
     * 简述:  提供精确的加法运算
     * @param v1 被加数
     * @param v2 加数
     * @param roundingMode RoundingMode
     * @param scale 表示需要精确到小数点以后几位
     * @return 两个参数的和
     */
    fun add(
        v1: Double?,
        v2: Double?,
        roundingMode: RoundingMode = RoundingMode.HALF_UP,
        scale: Int = DEF_DIV_SCALE
    ): Double {
        // valueOf goes through Double.toString, so 0.1 stays 0.1 and setScale then gives
        // 0.1000. A NaN or infinite input throws NumberFormatException, and a null input throws at !!.
        val b1 = BigDecimal.valueOf(v1!!)
        val b2 = BigDecimal.valueOf(v2!!)
        return b1.add(b2).setScale(scale, roundingMode).toDouble()
    }

    /**
     * 简述:  提供精确的减法运算
     * @param v1 被减数
     * @param v2 减数
     * @param roundingMode RoundingMode
     * @param scale 表示需要精确到小数点以后几位
     * @return 两个参数的差
     */
    fun sub(
        v1: Double?,
        v2: Double?,
        roundingMode: RoundingMode = RoundingMode.HALF_UP,
        scale: Int = DEF_DIV_SCALE
    ): Double {
        // valueOf goes through Double.toString, so 0.1 stays 0.1. NaN is treated as 0, so sub(NaN,
        // 2.0) gives -2.0, but an infinite value still throws.
        val b1 = BigDecimal.valueOf(if (v1!!.isNaN()) 0.0 else v1)
        val b2 = BigDecimal.valueOf(if (v2!!.isNaN()) 0.0 else v2)
        return b1.subtract(b2).setScale(scale, roundingMode).toDouble()
    }

    /**
     * 简述:  提供精确的乘法运算
     * @param v1 被乘数
     * @param v2 乘数
     * @param roundingMode RoundingMode
     * @param scale 表示需要精确到小数点以后几位
     * @return 两个参数的积
     */
    fun mul(
        v1: Double?,
        v2: Double?,
        roundingMode: RoundingMode = RoundingMode.HALF_UP,
        scale: Int = DEF_DIV_SCALE
    ): Double {
        // This uses the same Double.toString conversion as add, so with scale 2 and HALF_UP, 1.005 *
        // 1 gives 1.01.
        val b1 = BigDecimal.valueOf(v1!!)
        val b2 = BigDecimal.valueOf(v2!!)
        return b1.multiply(b2).setScale(scale, roundingMode).toDouble()
    }

    /**
     * 简述:  提供精确的除法运算
     * @param v1 被除数
     * @param v2 除数
     * @param scale 表示需要精确到小数点以后几位
     * @param roundingMode RoundingMode
     * @return 两个参数的商
     * @throws IllegalArgumentException
     */
    @Throws(IllegalArgumentException::class)
    fun div(
        v1: Double?,
        v2: Double?,
        scale: Int = DEF_DIV_SCALE,
        roundingMode: RoundingMode = RoundingMode.HALF_UP
    ): Double {
        // Only a negative scale is rejected here.
        require(scale >= 0) { "The scale must be a positive integer or zero" }
        val b1 = BigDecimal.valueOf(v1!!)
        val b2 = BigDecimal.valueOf(v2!!)
        // Passing a scale lets a non-terminating quotient succeed: 1 / 3 gives 0.3333 instead of
        // an ArithmeticException. A zero divisor still throws.
        return b1.divide(b2, scale, roundingMode).toDouble()
    }

    /**
     * 简述:  提供精确的加法运算
     * @param v1 被加数
     * @param v2 加数
     * @param roundingMode RoundingMode
     * @param scale 表示需要精确到小数点以后几位
     * @return 两个参数的和
     */
    fun add(
        v1: String,
        v2: String,
        roundingMode: RoundingMode = RoundingMode.HALF_UP,
        scale: Int = DEF_DIV_SCALE
    ): Double {
        return stringArith(v1, v2, TYPE_ADD, roundingMode, scale)
    }

    /**
     * 简述:  提供精确的减法运算
     * @param v1 被减数
     * @param v2 减数
     * @param roundingMode RoundingMode
     *  @param scale 表示需要精确到小数点以后几位
     * @return 两个参数的差
     */
    fun sub(
        v1: String,
        v2: String,
        roundingMode: RoundingMode = RoundingMode.HALF_UP,
        scale: Int = DEF_DIV_SCALE
    ): Double {
        return stringArith(v1, v2, TYPE_SUBTRACT, roundingMode, scale)
    }

    /**
     * 简述:  提供精确的乘法运算
     * @param v1 被乘数
     * @param v2 乘数
     * @param roundingMode RoundingMode
     * @param scale 表示需要精确到小数点以后几位
     * @return 两个参数的积
     */
    fun mul(
        v1: String,
        v2: String,
        roundingMode: RoundingMode = RoundingMode.HALF_UP,
        scale: Int = DEF_DIV_SCALE
    ): Double {
        return stringArith(v1, v2, TYPE_MULTIPLY, roundingMode, scale)
    }

    /**
     * 简述:  提供精确的除法运算
     * @param v1 被除数
     * @param v2 除数
     * @param roundingMode RoundingMode
     * @param scale 表示需要精确到小数点以后几位
     * @return 两个参数的商
     */
    fun div(
        v1: String,
        v2: String,
        roundingMode: RoundingMode = RoundingMode.HALF_UP,
        scale: Int = DEF_DIV_SCALE
    ): Double {
        return stringArith(v1, v2, TYPE_DIVIDE, roundingMode, scale)
    }

    /**
     * 简述:  获取相反数
     * @param v 任意数值
     * @return 参数的相反数,参数为空时返回空字符串
     */
    fun negate(v: String): String {
        // Empty input returns "" instead of failing, but other non-numeric text throws
        // NumberFormatException. "-1.50" gives "1.50", so the scale is kept.
        if (v.isEmpty()) return ""
        return BigDecimal(v).negate().toPlainString()
    }

    private fun getFinalStr(v1: String): String {
        // A blank operand counts as zero, so add("", "2") gives 2.0, and div("1", "") throws
        // ArithmeticException.
        return if (StringUtils.isEmptyString(v1)) "0" else v1
    }

    private fun stringArith(
        v1: String,
        v2: String,
        type: Int,
        roundingMode: RoundingMode = RoundingMode.HALF_UP,
        scale: Int = DEF_DIV_SCALE
    ): Double {
        val bigDecimal = BigDecimal(getFinalStr(v1))
        val bValue = BigDecimal(getFinalStr(v2))
        return when (type) {
            TYPE_ADD -> bigDecimal.add(bValue).setScale(scale, roundingMode).toDouble()
            TYPE_SUBTRACT -> bigDecimal.subtract(bValue).setScale(scale, roundingMode).toDouble()
            TYPE_MULTIPLY -> bigDecimal.multiply(bValue).setScale(scale, roundingMode).toDouble()
            else -> bigDecimal.divide(bValue, scale, roundingMode).toDouble()
        }
    }

    fun stringArith2(
        v1: String,
        v2: String,
        type: Int,
        roundingMode: RoundingMode = RoundingMode.HALF_UP,
        scale: Int = DEF_DIV_SCALE
    ): String {
        val bigDecimal = BigDecimal(getFinalStr(v1))
        val bValue = BigDecimal(getFinalStr(v2))
        return when (type) {
            // stripTrailingZeros with toPlainString turns 2.50 + 0.50 into "3", and keeps 100 as
            // "100" rather than "1E+2".
            TYPE_ADD -> bigDecimal.add(bValue).setScale(scale, roundingMode)
                .stripTrailingZeros().toPlainString()

            TYPE_SUBTRACT -> bigDecimal.subtract(bValue).setScale(scale, roundingMode)
                .stripTrailingZeros().toPlainString()

            TYPE_MULTIPLY -> bigDecimal.multiply(bValue).setScale(scale, roundingMode)
                .stripTrailingZeros().toPlainString()

            TYPE_DIVIDE -> bigDecimal.divide(bValue, scale, roundingMode).stripTrailingZeros()
                .toPlainString()

            else -> ""
        }
    }

    //------------------------------------ Java版兼容 ------------------------------------
    /**
     * 简述:  提供精确的加法运算
     * @param v1 被加数
     * @param v2 加数
     * @return 两个参数的和
     */
    fun add(v1: Double?, v2: Double?): Double {
        // Java callers cannot use Kotlin default arguments, so these fixed-arity overloads supply
        // HALF_UP and DEF_DIV_SCALE.
        return add(v1, v2, RoundingMode.HALF_UP, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的加法运算
     * @param v1 被加数
     * @param v2 加数
     * @param roundingMode RoundingMode
     * @return 两个参数的和
     */
    fun add(v1: Double?, v2: Double?, roundingMode: RoundingMode): Double {
        return add(v1, v2, roundingMode, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的加法运算
     * @param v1 被加数
     * @param v2 加数
     * @return 两个参数的和
     */
    fun add(v1: String, v2: String): Double {
        return add(v1, v2, RoundingMode.HALF_UP, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的加法运算
     * @param v1 被加数
     * @param v2 加数
     * @return 两个参数的和
     */
    fun add(v1: String, v2: String, roundingMode: RoundingMode): Double {
        return add(v1, v2, roundingMode, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的除法运算
     * @param v1 被除数
     * @param v2 除数
     * @return 两个参数的商
     */
    fun div(v1: Double?, v2: Double?): Double {
        // The Double div takes scale before roundingMode, while the String variants take
        // roundingMode before scale.
        return div(v1, v2, DEF_DIV_SCALE, RoundingMode.HALF_UP)
    }

    /**
     * 简述:  提供精确的除法运算
     * @param v1 被除数
     * @param v2 除数
     * @return 两个参数的商
     */
    fun div(v1: Double?, v2: Double?, scale: Int): Double {
        return div(v1, v2, scale, RoundingMode.HALF_UP)
    }

    /**
     * 简述:  提供精确的除法运算
     * @param v1 被除数
     * @param v2 除数
     * @return 两个参数的商
     */
    fun div(v1: String, v2: String): Double {
        return div(v1, v2, RoundingMode.HALF_UP, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的除法运算
     * @param v1 被除数
     * @param v2 除数
     * @return 两个参数的商
     */
    fun div(v1: String, v2: String, roundingMode: RoundingMode): Double {
        return div(v1, v2, roundingMode, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的乘法运算
     * @param v1 被乘数
     * @param v2 乘数
     * @return 两个参数的积
     */
    fun mul(v1: Double?, v2: Double?): Double {
        return mul(v1, v2, RoundingMode.HALF_UP, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的乘法运算
     * @param v1 被乘数
     * @param v2 乘数
     * @return 两个参数的积
     */
    fun mul(v1: Double?, v2: Double?, roundingMode: RoundingMode): Double {
        return mul(v1, v2, roundingMode, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的乘法运算
     * @param v1 被乘数
     * @param v2 乘数
     * @return 两个参数的积
     */
    fun mul(v1: String, v2: String): Double {
        return mul(v1, v2, RoundingMode.HALF_UP, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的乘法运算
     * @param v1 被乘数
     * @param v2 乘数
     * @return 两个参数的积
     */
    fun mul(v1: String, v2: String, roundingMode: RoundingMode): Double {
        return mul(v1, v2, roundingMode, DEF_DIV_SCALE)
    }

    /**
     * i is expected to be one of the TYPE_ constants, and any other value returns "".
     */
    fun stringArith2(v1: String, v2: String, i: Int): String {
        return stringArith2(v1, v2, i, RoundingMode.HALF_UP, DEF_DIV_SCALE)
    }

    fun stringArith2(v1: String, v2: String, i: Int, roundingMode: RoundingMode): String {
        return stringArith2(v1, v2, i, roundingMode, DEF_DIV_SCALE)
    }

    fun sub(v1: Double?, v2: Double?): Double {
        return sub(v1, v2, RoundingMode.HALF_UP, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的减法运算
     * @param v1 被减数
     * @param v2 减数
     * @return 两个参数的差
     */
    fun sub(v1: Double?, v2: Double?, roundingMode: RoundingMode): Double {
        return sub(v1, v2, roundingMode, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的减法运算
     * @param v1 被减数
     * @param v2 减数
     * @return 两个参数的差
     */
    fun sub(v1: String, v2: String): Double {
        return sub(v1, v2, RoundingMode.HALF_UP, DEF_DIV_SCALE)
    }

    /**
     * 简述:  提供精确的减法运算
     * @param v1 被减数
     * @param v2 减数
     * @return 两个参数的差
     */
    fun sub(v1: String, v2: String, roundingMode: RoundingMode): Double {
        return sub(v1, v2, roundingMode, DEF_DIV_SCALE)
    }
}
