/*
 * A content string plus an Int isShow flag, both optional.
 */
package com.talderia.core.data

data class NewsTypeBean(
    var isShow: Int? = null,
    var content: String? = null
)
