/*
 * Holds a String-to-nullable-String map in Parcelable form.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ParcelableMap(
    var map: HashMap<String,String?>? = null
) : Parcelable
