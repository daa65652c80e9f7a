package com.talderia.simple_order.my

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.peltafen.login.MyRetrofit
import com.peltafen.login.login.LoginActivity
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.R
import com.talderia.simple_order.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 8: log out from the personal info screen of the Me tab. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {

    @Test
    fun logoutEndsTheSessionAndGoesToLogin() {
        val backend = TestBackend.start()
        val api = MyRetrofit.create
        val phone = "13800000008"
        api.loginGetSmsCode(hashMapOf("mobile" to phone, "type" to "3")).blockingFirst()
        api.registerShop(hashMapOf("createType" to "3", "name" to "店主", "telephone" to phone,
            "verificationCode" to backend.store.smsCode(phone), "tenantName" to "八号店", "tenantTypeId" to "1")).blockingFirst()
        api.loginGetSmsCode(hashMapOf("mobile" to phone)).blockingFirst()
        val login = api.login(hashMapOf("loginType" to "2", "mobile" to phone,
            "verificationCode" to backend.store.smsCode(phone))).blockingFirst()
        MUserManager.refreshTokenInfo(login.getRefreshToken(), login.getToken())
        MUserManager.setLogin(true)

        val activity = Robolectric.buildActivity(SimpleMeInfoActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_logout).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_ok).performClick()

        val application = shadowOf(RuntimeEnvironment.getApplication())
        for (i in 0 until 50) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            if (!MUserManager.isLogin()) break
        }
        assertFalse(MUserManager.isLogin())
        assertEquals(LoginActivity::class.java.name, application.nextStartedActivity.component?.className)
        // the server dropped the session: the old token no longer opens the shop list
        MUserManager.refreshTokenInfo("", login.getToken())
        assertEquals(true, runCatching { api.switchTenantList().blockingFirst() }.isFailure)
    }
}
