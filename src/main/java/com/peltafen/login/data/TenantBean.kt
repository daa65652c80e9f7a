package com.peltafen.login.data

/**
 * A shop type offered at registration.
 */
data class TenantBean(
    var id: String? = null,
    var name: String? = null
)
