/*
 * Walks the app's entry screens under Robolectric against an in-process TestBackend, building each
 * next activity from the Intent the previous one started. The main flow runs welcome, consent,
 * login, registration, SMS login and the main screen, in that order. The other tests open
 * H5Activity or OrdinaryH5Activity on pages the backend serves. They check the WebView's URL, how
 * it hands links on, and the camera offered by its file chooser. Each test starts its own backend
 * before touching any screen.
 */
package com.talderia.simple_order

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.EditText
import com.peltafen.common.GlobalApplication
import com.peltafen.login.R
import com.peltafen.login.login.LoginActivity
import com.peltafen.login.login.LoginSmsFragment
import com.peltafen.login.register.LoginRegisterActivity
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.constants.Constants
import com.talderia.core.h5.H5Activity
import com.talderia.core.h5.OrdinaryH5Activity
import com.talderia.core.utils.MUserManager
import com.tencent.smtt.sdk.WebView
import com.talderia.simple_order.order.SimpleSaleOrderFragment
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.loginNewShop
import com.talderia.simple_order.testing.registerShopOnScreen
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** The app's start: first launch, consent, a shop registered through the app, SMS login, the main screen. */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    @Test
    fun firstLaunchToTheMainScreenOfAShopRegisteredThroughTheApp() {
        val backend = TestBackend.start()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Consent is given by tapping the latest dialog's right button before the update check is
        // waited on.
        tap(ShadowDialog.getLatestDialog().findViewById(com.peltafen.view.R.id.btn_right))
        // the update check goes to the backend, and its answer opens the login screen
        var toLogin: Intent? = null
        // nextStartedActivity removes the intent from the queue, so also keeps it in toLogin at
        // the moment the condition turns true.
        waitUntil("the login screen") { shadowOf(welcome).nextStartedActivity?.also { toLogin = it } != null }
        assertEquals(LoginActivity::class.java.name, toLogin!!.component?.className)
        // The update answer leaves a cached string under Constants.KEY_TYPE_SQ, which is compared
        // here with the expected value.
        assertEquals("2026-11-13", SpUtils.getCacheString(GlobalApplication.getContext(), Constants.KEY_TYPE_SQ))

        // The login activity is built from the very intent the welcome screen started, so that
        // intent's extras reach it.
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        tap(login.findViewById(R.id.ll_register))
        val register = Robolectric.buildActivity(LoginRegisterActivity::class.java,
            shadowOf(login).nextStartedActivity).setup().get()
        registerShopOnScreen(register, "五号小店", "赵老板", "13900000007", 0)
        // The second registration step counts as reached once the register screen holds a
        // btn_login view.
        waitUntil("the second step") { register.findViewById<android.view.View>(R.id.btn_login) != null }
        tap(register.findViewById(R.id.btn_login))

        // SMS login is attempted only after login.getAesKey() is non-empty.
        waitUntil("the AES key") { login.getAesKey().isNotEmpty() }
        tap(login.findViewById(R.id.checkbox))
        tap(login.findViewById(R.id.tv_sms_login))
        // The SMS fragment must be visible before its views are used, so this waits after the tab
        // tap.
        waitUntil("the SMS tab") { login.supportFragmentManager.fragments.any { it is LoginSmsFragment && it.isVisible } }
        val sms = login.supportFragmentManager.fragments.single { it is LoginSmsFragment }.requireView()
        sms.findViewById<EditText>(R.id.et_phone_number).setText("13900000007")
        tap(sms.findViewById(R.id.tv_get_code))
        // The toast shows the code request succeeded. The code itself is then read from the
        // backend store, not from any message.
        waitUntil("the login code") { ShadowToast.getTextOfLatestToast() == "操作成功" }
        sms.findViewById<EditText>(R.id.et_phone_code).setText(backend.store.smsCode("13900000007"))
        tap(sms.findViewById(R.id.btn_login_sms))

        val application = shadowOf(RuntimeEnvironment.getApplication())
        var toMain: Intent? = null
        // The main screen's intent is read from the application's started-activity queue and kept
        // in toMain as it is taken off.
        waitUntil("the main screen") { application.nextStartedActivity?.also { toMain = it } != null }
        assertEquals(SimpleMainActivity::class.java.name, toMain!!.component?.className)
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java, toMain).setup().get()
        // The flow counts as finished only when the sale order fragment is the visible tab of the
        // rebuilt main screen.
        waitUntil("the order tab") {
            main.supportFragmentManager.fragments.any { it is SimpleSaleOrderFragment && it.isVisible }
        }
    }

    @Test
    fun theConsentDialogsAgreementLinkOpensTheAgreementPageFromTheBackend() {
        val backend = TestBackend.start()
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        val links = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_link)
        (links.text as Spanned).getSpans(0, links.text.length, ClickableSpan::class.java)[0].onClick(links)

        val toH5 = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(OrdinaryH5Activity::class.java.name, toH5.component?.className)
        val h5 = Robolectric.buildActivity(OrdinaryH5Activity::class.java, toH5).setup().get()
        val web = h5.h5Fragment!!.requireView().findViewById<FrameLayout>(R.id.fl_content_h5).getChildAt(0) as WebView
        // The page URL must start with the backend's agreement path followed by '?', so parameters
        // are appended to it. web.url doubles as the failure message.
        assertTrue(web.url, web.url.startsWith(backend.url() + "/agreement/license-simple.html?"))
        // The URL is fetched over HTTP from the backend, and the returned HTML must contain the
        // agreement heading.
        assertTrue(URL(web.url).readText().contains("<h1>用户协议</h1>"))
    }

    /**
     * Builds and sets up an H5Activity whose intent carries the page URL in the intent_name_url
     * extra.
     */
    private fun h5Page(url: String): H5Activity = Robolectric.buildActivity(H5Activity::class.java,
        Intent(RuntimeEnvironment.getApplication(), H5Activity::class.java).putExtra("intent_name_url", url)).setup().get()

    /** A page opened with the logged-in token and further parameters after it stays open on resume. */
    @Test
    fun anH5PageWithTheCurrentTokenAndFurtherParametersStaysOpen() {
        val backend = TestBackend.start()
        loginNewShop("13900004401", "四四小店")
        // The token is the one MUserManager holds after loginNewShop, with from=app after it in
        // the query.
        val h5 = h5Page(backend.url() + "/agreement/license-simple.html?appToken=${MUserManager.getToken()}&from=app")
        assertFalse(h5.isFinishing)
    }

    /** A link with a bare percent sign, or with encoded values, is opened as the page gave it. */
    @Test
    fun anH5PagesLinkIsOpenedAsItIs() {
        val backend = TestBackend.start()
        val h5 = h5Page(backend.url() + "/agreement/license-simple.html")
        val web = h5.h5Fragment!!.requireView().findViewById<FrameLayout>(R.id.fl_content_h5).getChildAt(0) as WebView
        // One link has a bare percent sign, which is not a valid escape. The other has encoded
        // reserved characters. Both must pass through unchanged.
        for (link in listOf("/agreement/license-simple.html?off=50%", "/agreement/license-simple.html?next=%2Fshop%3Fa%3D1%26b%3D2")) {
            // A true result means the WebView does not load the link itself. The started
            // activity's data string must equal the link exactly, with nothing decoded or
            // re-encoded.
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, backend.url() + link))
            // Each loop pass takes one started intent off the queue, so the second pass reads the
            // second link's intent.
            assertEquals(backend.url() + link, shadowOf(h5).nextStartedActivity.dataString)
        }
    }

    /** The camera offered by a page's file choice is handed a content Uri of the app's file provider, not a file Uri. */
    @Test
    fun anH5PagesCameraGetsAContentUri() {
        val backend = TestBackend.start()
        val h5 = h5Page(backend.url() + "/agreement/license-simple.html")
        val web = h5.h5Fragment!!.requireView().findViewById<FrameLayout>(R.id.fl_content_h5).getChildAt(0) as WebView
        var picked: Array<Uri>? = null
        // The callback stores whatever the chooser hands back in picked. The null third argument
        // passes no chooser parameters.
        h5.h5Fragment!!.easyChromeClient!!.onShowFileChooser(web, { picked = it }, null)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        val camera = shadowOf(h5).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The EXTRA_OUTPUT Uri must use the content scheme.
        assertEquals("content", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.scheme)
        // The result comes back as RESULT_OK with null data, so the Uri handed to the page can
        // only come from the output the app chose before starting the camera.
        shadowOf(h5).receiveResult(camera, android.app.Activity.RESULT_OK, null)
        assertEquals(1, picked?.size)   // the photo is handed to the page
    }
}
