package com.talderia.simple_order.testing

import com.peltafen.login.MyRetrofit
import com.talderia.core.utils.MUserManager
import server.Store

/** Registers a shop owned by [phone] and logs in to it by SMS code through the app's login API, keeping the user and its tokens as the login screen does. */
fun loginNewShop(phone: String, shop: String): Store.Session {
    TestBackend.start()
    TestBackend.registerShop(phone, shop)
    return logIn(phone)
}

/** Logs [phone] in by SMS code through the app's login API, keeping the user and its tokens as the login screen does. */
fun logIn(phone: String): Store.Session {
    val store = TestBackend.start().store
    val api = MyRetrofit.create
    api.loginGetSmsCode(hashMapOf("mobile" to phone, "appCode" to "saas_simple")).blockingFirst()
    val result = api.login(hashMapOf("loginType" to "2", "appCode" to "saas_simple", "mobile" to phone,
        "verificationCode" to store.smsCode(phone))).blockingFirst()
    MUserManager.saveUseInfo(result.getLoginUserVO())
    MUserManager.refreshTokenInfo(result.getRefreshToken(), result.getToken())
    MUserManager.setTenantType(11)
    return store.session(result.getToken())
}
