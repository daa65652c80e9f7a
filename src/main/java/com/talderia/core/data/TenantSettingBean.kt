/*
 * Wraps one nullable setting string.
 */
package com.talderia.core.data

data class TenantSettingBean(
    var setting: String? = null
)
