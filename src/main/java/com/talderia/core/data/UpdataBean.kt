package com.talderia.core.data

/** What the version check answers: whether to update, whether it is forced, notes and file. */
data class UpdataBean(
    @JvmField var forceUpdate: Int? = null,
    @JvmField var updateSwitch: Int? = null,
    @JvmField var releaseNotes: String? = null,
    @JvmField var downloadUrl: String? = null,
    @JvmField var appVersion: String? = null
) {
    fun getForceUpdate() = forceUpdate
    fun getUpdateSwitch() = updateSwitch
    fun getReleaseNotes() = releaseNotes
    fun getDownloadUrl() = downloadUrl
}
