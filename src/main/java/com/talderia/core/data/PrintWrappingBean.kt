/*
 * A print payload string plus a copy count and a print interval.
 */
package com.talderia.core.data

data class PrintWrappingBean(
    var printInfo: String? = null,
    var copies: Int? = null,
    var printInterval: Int? = null
)
