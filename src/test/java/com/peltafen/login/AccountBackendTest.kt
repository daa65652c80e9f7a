/*
 * Drives the login API end to end, covering the AES key, SMS login, shop listing, a refused code
 * and a token refresh. Each test registers its own phone number in the backend's store and reads
 * the SMS code straight from that store. MUserManager.refreshTokenInfo hands the tokens to the
 * client so that later calls go out logged in.
 */
package com.peltafen.login

import com.talderia.core.data.LoginResultBean
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.registerShop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login API through the app's own Retrofit holder and TokenInterceptor, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountBackendTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts the backend afresh.
     */
    private val backend = TestBackend.start()
    private val api = MyRetrofit.create

    /**
     * The code is requested first so that the store holds one for the phone, then read back and
     * sent with loginType "2".
     */
    private fun smsLogin(phone: String): LoginResultBean {
        api.loginGetSmsCode(hashMapOf("mobile" to phone)).blockingFirst()
        return api.login(hashMapOf("loginType" to "2", "appCode" to "saas_simple", "mobile" to phone,
            "verificationCode" to backend.store.smsCode(phone))).blockingFirst()
    }

    @Test
    fun registeredShopLogsInBySmsAndSeesItsShop() {
        // The key the client fetches is the store's own.
        assertEquals(backend.store.aesKey, api.getAesKey().blockingFirst())
        registerShop("13800000001", "街角小店")

        val result = smsLogin("13800000001")
        // Without this, switchTenantList would go out with no token.
        MUserManager.refreshTokenInfo(result.getRefreshToken(), result.getToken())

        assertEquals("街角小店", result.getLoginUserVO()?.tenantName)
        val shops = api.switchTenantList().blockingFirst()
        assertEquals(listOf("街角小店"), shops.map { it.tenantName })
        // The only shop listed is flagged as the current one.
        assertTrue(shops[0].current == true)
    }

    @Test
    fun wrongCodeIsRefusedWithTheServersMessage() {
        registerShop("13800000002", "二号店")
        api.loginGetSmsCode(hashMapOf("mobile" to "13800000002")).blockingFirst()
        val error = runCatching {
            // No appCode is sent, and the code is wrong. The failure's message has to equal the
            // server's text, "验证码错误".
            api.login(hashMapOf("loginType" to "2", "mobile" to "13800000002", "verificationCode" to "000000x"))
                .blockingFirst()
        }.exceptionOrNull()
        assertEquals("验证码错误", error?.message)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheRequestRetried() {
        registerShop("13800000003", "三号店")
        // A life of 0 makes the issued token expired at once. The life is set back before the next
        // call, so the refreshed token stays valid.
        backend.store.tokenLifeMillis = 0
        val result = smsLogin("13800000003")
        backend.store.tokenLifeMillis = 60_000
        MUserManager.refreshTokenInfo(result.getRefreshToken(), result.getToken())

        val shops = api.switchTenantList().blockingFirst()

        assertEquals("三号店", shops.single().tenantName)
        // The shop list came back and the kept token changed, so the expired token was refreshed
        // and the request sent again.
        assertNotEquals(result.getToken(), MUserManager.getToken())
    }
}
