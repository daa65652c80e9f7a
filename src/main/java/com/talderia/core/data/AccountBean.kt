/*
 * Account figures for one employee, all nullable and defaulting to null; @Parcelize generates the
 * Parcelable code for passing instances between Android components.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AccountBean(
    var balance: Double? = null,//余额
    var debt: Double? = null,//欠款
    var employeeId: String? = null,
    var employeeName: String? = null
) : Parcelable
