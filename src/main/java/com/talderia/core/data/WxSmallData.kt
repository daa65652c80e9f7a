/*
 * A path, userName and wechatQrcode, all nullable strings.
 */
package com.talderia.core.data

data class WxSmallData(
    var path: String? = null,
    var userName: String? = null,
    var wechatQrcode: String? = null
)
