package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** What a login answers: the tokens, the user, and whether a WeChat bind or a tenant pick is due. */
@Parcelize
data class LoginResultBean(
    @JvmField var token: String? = null,
    @JvmField var refreshToken: String? = null,
    @JvmField var loginUserVO: UserInfoBean? = null,
    @JvmField var needBindWx: Boolean? = null,
    @JvmField var needSelect: Boolean? = null,
    @JvmField var skipH5: Boolean? = null,
    var userList: ArrayList<UserInfoBean>? = null
): Parcelable {
    fun getToken() = token
    fun getRefreshToken() = refreshToken
    fun getLoginUserVO() = loginUserVO
    fun getNeedBindWx() = needBindWx
    fun getNeedSelect() = needSelect
    fun isSkipH5() = skipH5
}
