/*
 * Template groups by type, plus a type code, path, userName and addWechatUrl.
 */
package com.talderia.core.data

data class TagCustomResultData(
    var type: Int? = null,
    var addWechatUrl: String? = null,
    var path: String? = null,
    var userName: String? = null,
    var templateList: ArrayList<TagCustomParent>? = null
)
