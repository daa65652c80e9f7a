/*
 * Holds an added store's name plus the id and name of a bound store.
 */
package com.talderia.core.data

data class EmployeeStoreIsData(
    var addStoreName: String? = null,
    var bindStoreId: String? = null,
    var bindStoreName: String? = null
)
