/*
 * A printer's id, printer and driver names, port and driver type.
 */
package com.talderia.core.data

data class PrintListData(
    var id: String? = null,
    var printer_name: String? = null,
    var driver_name: String? = null,
    var port: Int? = null,
    var driver_type: String? = null
)
