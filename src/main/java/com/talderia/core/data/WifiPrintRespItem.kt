/*
 * Result for one print device: its id, a status flag, message and remark.
 */
package com.talderia.core.data

data class WifiPrintRespItem(
    var printDeviceId: String? = null,
    var status: Boolean? = null,
    var message: String? = null,
    var remark: String? = null
)
