/*
 * Parcelable contact with a nullable name and a nullable, mutable list of phone numbers.
 */
package com.talderia.simple_order.contact

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ContactBean(
    var name: String? = null,
    var phoneNumbers: MutableList<String>? = null
):Parcelable
