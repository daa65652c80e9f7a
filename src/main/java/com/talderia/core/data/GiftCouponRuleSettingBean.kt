/*
 * A coupon's id, name and count, which parcel field by field through Parcelize.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class GiftCouponRuleSettingBean(
    var couponInfoId: String? = null,
    var couponInfoNum: Int? = null,
    var couponName: String? = null
) : Parcelable
