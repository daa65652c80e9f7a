/*
 * Parcelable row with one contact name, one phone number, and a checked flag that defaults to
 * false.
 */
package com.talderia.simple_order.contact

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ShowContactBean(
        var name: String? = null,
        var phoneNumber: String? = null,
        var isChecked: Boolean? = false
) : Parcelable
