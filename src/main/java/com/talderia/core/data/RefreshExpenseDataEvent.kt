/*
 * Immutable holder of one optional ExpenseBean, null unless one is passed in.
 */
package com.talderia.core.data

class RefreshExpenseDataEvent(
    val expense: ExpenseBean? = null
)
