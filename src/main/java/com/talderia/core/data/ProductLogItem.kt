/*
 * One log record: its operator, operation time and content text, all nullable.
 */
package com.talderia.core.data

data class ProductLogItem(
    var operator: String? = null,
    var operationTime: String? = null,
    var content: String? = null
)
