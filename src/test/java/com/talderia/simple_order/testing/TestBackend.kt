package com.talderia.simple_order.testing

import com.peltafen.common.config.UrlConstants
import com.talderia.core.MpsUrlConstants
import com.peltafen.login.MyRetrofit
import com.talderia.core.utils.MUserManager
import server.BackendServer
import server.Store

/** The backend stand-in for the tests: one server on a free port, with the app's base URL setting pointed at it. */
object TestBackend {
    private val server: BackendServer by lazy { BackendServer.start(0) }

    fun start(): BackendServer {
        pointAppAt(server)
        return server
    }

    /** Points the app's server settings (the API's base URL and the H5 pages' hosts) at [backend]. */
    fun pointAppAt(backend: BackendServer) {
        UrlConstants.domain = backend.url()
        UrlConstants.API_SERVER_URL_H5 = backend.url()
        MpsUrlConstants.API_SERVER_URL_H5_SPECIAL = backend.url()
        MpsUrlConstants.API_SIMPLE_URL_H5_SHARE = backend.url() + "/"
    }

    /** Registers a shop owned by [phone] through the app's login API, with the code the backend texted. */
    fun registerShop(phone: String, shop: String) {
        val api = MyRetrofit.create
        api.loginGetSmsCode(hashMapOf("mobile" to phone, "appCode" to "saas_simple", "type" to "3")).blockingFirst()
        api.registerShop(hashMapOf("createType" to "3", "name" to "店主", "telephone" to phone,
            "verificationCode" to server.store.smsCode(phone), "tenantName" to shop, "tenantTypeId" to "1")).blockingFirst()
    }

    /** Registers a shop owned by [phone] and logs its owner in, the token kept as the app keeps it after a login. */
    fun logInOwner(phone: String, shop: String): Store.Session {
        registerShop(phone, shop)
        val login = server.store.open(server.store.employeesOf(server.store.accountByPhone(phone)).single())
        MUserManager.refreshTokenInfo(login.refreshToken, login.token)
        MUserManager.setLogin(true)
        return login
    }
}
