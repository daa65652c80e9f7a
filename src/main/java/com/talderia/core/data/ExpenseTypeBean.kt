/*
 * An expense type's id and name, plus an Int type code.
 */
package com.talderia.core.data

data class ExpenseTypeBean(
    var id: String? = null,
    var name: String? = null,
    var type: Int? = null
)
