package com.talderia.core.data

data class TenantListBean(
    var employeeId: String? = null,
    var loginName: String? = null,
    var userSource: Int? = null,
    var current: Boolean? = null
)
