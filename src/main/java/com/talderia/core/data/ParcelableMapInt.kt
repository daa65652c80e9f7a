/*
 * Holds a String-to-Int map in Parcelable form.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ParcelableMapInt(
    var map: HashMap<String,Int>? = null
) : Parcelable
