/*
 * Holds retain and total day counts plus renewal, expiry, payment and test flags, and the optional
 * fields default to null.
 */
package com.talderia.core.data

class RetainDaysData(var hasRenewOrder: Boolean, var retainDays: Int, var totalDays: Int, var hasSimpleRenewOrder: Boolean? = null, var isCurrentEmployeeExpire: Boolean? = null, var isExistPaidExpireSub: Boolean? = null, var isPaid: Boolean? = null, var isSuperEmployeeExpire: Boolean? = null, var isTest: Int? = null)
