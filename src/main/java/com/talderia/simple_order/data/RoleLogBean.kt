package com.talderia.simple_order.data

/**
 * One line of a role's change log.
 */
data class RoleLogBean(
    var content: String? = null,
    var operationTime: String? = null,
)
