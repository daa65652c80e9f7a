/*
 * Exercises LoginActivity against the backend: password and SMS logins, a refused password, an
 * empty phone, WeChat with no WeChat app, and the long-press switch of the server address.
 * openLogin waits for the key and ticks the agreement before any login. inTab finds views inside
 * whichever tab fragment is visible.
 */
package com.peltafen.login.login

import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.peltafen.common.config.UrlConstants
import com.peltafen.login.R
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.registerShop
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The login screen: by password, by SMS code, WeChat, and the messages of a refused login. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Started anew for each test instance.
     */
    private val backend = TestBackend.start()

    /** the login screen with the server's key fetched and the agreement ticked; the tab [tab] tapped */
    private fun openLogin(tab: Int = R.id.tv_pwd_login): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Login is only attempted after the key has been fetched.
        waitUntil("the AES key") { activity.getAesKey().isNotEmpty() }
        tap(activity.findViewById(R.id.checkbox))
        tap(activity.findViewById(tab))
        // Waits until a tab fragment is visible and has a view, so inTab can find its fields.
        waitUntil("the tab") { activity.supportFragmentManager.fragments.any { it.isVisible && it.view != null } }
        return activity
    }

    /** a view of the tab on show */
    private fun <T : View> LoginActivity.inTab(id: Int): T =
        supportFragmentManager.fragments.single { it.isVisible }.requireView().findViewById(id)

    /**
     * Fills phone and password in the visible tab and taps its login button.
     */
    private fun LoginActivity.loginWithPassword(phone: String, password: String) {
        inTab<EditText>(R.id.et_phone_number).setText(phone)
        inTab<EditText>(R.id.et_pwd).setText(password)
        tap(inTab(R.id.btn_login_pwd))
    }

    /** once the login has run to its end (the function tree kept for the main screen): the shop of the kept token */
    private fun shopOfTheKeptToken(): String? {
        // The function tree being kept is used as the sign that login has finished.
        waitUntil("the function tree") { MUserManager.getAuthDataTree() != null }
        // Maps the kept token to its session, then its employee, then the employee's shop name.
        return backend.store.tenants[backend.store.session(MUserManager.getToken()).employee.tenantId]?.name
    }

    @Test
    fun passwordLoginKeepsTheTokenOfTheShop() {
        registerShop("13900000001", "一号面馆")
        // The password is set in the store directly.
        backend.store.accountByPhone("13900000001").password = "abc123"

        openLogin().loginWithPassword("13900000001", "abc123")

        assertEquals("一号面馆", shopOfTheKeptToken())
        assertEquals("13900000001", MUserManager.getLoginName())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        registerShop("13900000002", "二号面馆")
        backend.store.accountByPhone("13900000002").password = "abc123"

        openLogin().loginWithPassword("13900000002", "abc999")

        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        // A refused login leaves the kept token empty.
        assertEquals("", MUserManager.getToken())
    }

    @Test
    fun smsLoginWithTheTextedCode() {
        registerShop("13900000003", "三号面馆")
        val activity = openLogin(R.id.tv_sms_login)

        activity.inTab<EditText>(R.id.et_phone_number).setText("13900000003")
        tap(activity.inTab(R.id.tv_get_code))
        // The "操作成功" toast means the code was issued, so the store has one to read.
        waitUntil("the code") { ShadowToast.getTextOfLatestToast() == "操作成功" }
        activity.inTab<EditText>(R.id.et_phone_code).setText(backend.store.smsCode("13900000003"))
        tap(activity.inTab(R.id.btn_login_sms))

        assertEquals("三号面馆", shopOfTheKeptToken())
        assertEquals("三号面馆", MUserManager.getTenantName())
    }

    @Test
    fun codeForNoPhoneIsRefusedOnTheScreen() {
        val activity = openLogin(R.id.tv_sms_login)
        // With no phone number, the code is refused on the screen.
        activity.inTab<EditText>(R.id.et_phone_number).setText("")

        tap(activity.inTab(R.id.tv_get_code))
        waitUntil("the message") { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wechatLoginWithoutWechatAsksToInstallIt() {
        tap(openLogin().findViewById(R.id.ll_wx))

        // No wait is needed: the check gives its message before anything asynchronous runs.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun switchingToIpAccessKeepsTheTrafficEncrypted() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A long press on the top layout opens the address dialog, which is confirmed with btn_ok.
        activity.findViewById<ConstraintLayout>(R.id.constaint_top).performLongClick()
        try {
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
            // The domain is the assertion's message, so a failure shows it.
            assertTrue(UrlConstants.domain, UrlConstants.domain.startsWith("https://"))
        } finally {
            // The domain is global, so it is pointed back at the backend for the tests that
            // follow.
            UrlConstants.domain = backend.url()
        }
    }
}
