/*
 * Reports whether the device has location turned on.
 */
package com.talderia.core.utils

import android.content.Context
import android.location.LocationManager

object PowerUtils {

    /** Whether location (GPS or network) is switched on. */
    fun isGPSAvailable(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        // Either provider being enabled counts; a missing service gives false.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
