/*
 * Holds one release entry: version, release notes and date, each defaulting to an empty string.
 */
package com.talderia.simple_order.more

data class VersionUpdataLogBean(
    var appVersion: String = "",
    var releaseNotes: String = "",
    var releaseDate: String = ""
)
