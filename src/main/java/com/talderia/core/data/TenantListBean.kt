/*
 * employeeId and loginName default to empty strings, userSource to 0; tenantName and current stay
 * nullable.
 */
package com.talderia.core.data

data class TenantListBean(
    var employeeId: String = "",
    var loginName: String = "",
    var userSource: Int = 0,
    var tenantName: String? = null,
    var current: Boolean? = null
)
