/*
 * Formats a stored-value gift rule as colored text and computes the gift a payment earns. giftRule
 * chooses the mode: 3 multiplies giftAmount by each full doorAmount reached, 2 takes percentage of
 * the price rounded per scale, and anything else, null included, gives the fixed giftAmount.
 * getGiftValue relies on getGiftMultiple for mode 3.
 */
package com.talderia.core.data

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import com.talderia.core.utils.MpsUtils
import java.math.BigDecimal
import java.math.RoundingMode

data class GiftRuleSettingBean(var id: String? = null, var creatorId: String? = null,
                               var editorId: String? = null, var doorAmount: Double? = null,
                               var giftAmount: Double? = null, var giftCouponRuleSettingDTOS: ArrayList<GiftCouponRuleSettingBean>? = null,
                               var giftRule: Int? = null, var gmtCreate: String? = null,
                               var gmtModified: String? = null, var isDeleted: Boolean? = null,
                               var percentage: Double? = null, var scale: Int? = null,
                               var tenantId: String? = null) {
    fun dealText(hasHead: Boolean = true): CharSequence {
        val str = if (hasHead) "储值 " else ""
        val sb = SpannableStringBuilder(str)
        // Only rule 3 gets the repeating prefix; the prefix and the amount share one color span.
        sb.append(if (giftRule == null || giftRule != 3) {
            "满"
        } else {
            "每满"
        } + MpsUtils.changeValue(doorAmount) + "元", ForegroundColorSpan(Color.parseColor("#333333")), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.append("，赠送")
        // Rule 2 shows the percentage; all other rules show the fixed amount.
        sb.append(if (giftRule != null && giftRule == 2) {
            "${MpsUtils.changeValue(percentage)}%"
        } else {
            "${MpsUtils.changeValue(giftAmount)}元"
        }, ForegroundColorSpan(Color.parseColor("#333333")), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        giftCouponRuleSettingDTOS?.forEach {
            sb.append("、")
            sb.append("“${it.couponName}”", ForegroundColorSpan(Color.parseColor("#333333")), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (!(giftCouponRuleSettingDTOS.isNullOrEmpty())) {
            sb.append("优惠券")
        }
        return sb
    }

    fun getGiftValue(price: Double): String {
        return if (giftRule == null || giftRule != 3) {
            if (giftRule == null || giftRule != 2) {
                MpsUtils.changeValue(giftAmount)
            } else {
                // A null percentage counts as 100; e.g. percentage 5 and price 99 give 4.95.
                val src = (percentage
                        ?: 100.0) * price * 0.01
                // Rounds to whole units: 4.95 gives 5 for scale 1 and 2, and 4 for scale 3.
                when (scale) {
                    1 -> BigDecimal(src.toString()).setScale(0, RoundingMode.HALF_UP).toString()
                    2 -> BigDecimal(src.toString()).setScale(0, RoundingMode.UP).toString()
                    3 -> BigDecimal(src.toString()).setScale(0, RoundingMode.DOWN).toString()
                    else -> MpsUtils.changeValue(price * (percentage ?: 100.0) * 0.01)
                }
            }
        } else {
            // E.g. doorAmount 100 and price 250 give multiple 2, so giftAmount 20 yields 40.
            val multiple = getGiftMultiple(price)
            MpsUtils.changeValue((giftAmount ?: 0.0) * multiple)
        }
    }

    fun getGiftMultiple(price: Double) :Int{
        return when {
            // Other rules count once, and a price under the threshold gives 0; otherwise the
            // quotient is truncated, and a null or zero threshold divides by 0.01, so price 3
            // gives 300.
            giftRule == null || giftRule != 3 -> 1
            (price < (doorAmount ?: 0.0)) -> 0
            else -> BigDecimal(price.toString()).divide(BigDecimal((doorAmount?.takeIf { it != 0.0 } ?: 0.01).toString()), 0, RoundingMode.DOWN).toInt()
        }
    }
}
