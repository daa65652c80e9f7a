/*
 * Walks network interfaces and their addresses in enumeration order and returns the first IPv4
 * address that is not loopback, skipping IPv6.
 */
package com.talderia.core.utils

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface

object IpUtils {

    /** The device's first non-loopback IPv4 address, or "" when it has none. */
    fun getIpAddress(context: Context): String {
        try {
            for (nif in NetworkInterface.getNetworkInterfaces()) {
                for (address in nif.inetAddresses) {
                    if (!address.isLoopbackAddress && address is Inet4Address) return address.hostAddress ?: ""
                }
            }
        } catch (e: Exception) {
            // On any error while listing, the trace is printed and "" is returned.
            e.printStackTrace()
        }
        return ""
    }
}
