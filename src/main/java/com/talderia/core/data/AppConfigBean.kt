package com.talderia.core.data

/** A client setting the app asks for by key. */
data class AppConfigBean(
    var type: String? = null,
    var value: String? = null
)
