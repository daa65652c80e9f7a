/*
 * Makes the backend demand an update or reject the token, then opens a logged-in screen. It checks
 * that the update dialog downloads the package and hands it to an installer, and that an invalid
 * token leads to the login screen with a toast.
 */
package com.talderia.core.base

import android.os.Environment
import android.widget.TextView
import com.peltafen.login.login.LoginActivity
import com.talderia.core.R
import com.talderia.core.update.UpdateMsgDialogFragment
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.my.SimpleMeInfoActivity
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.loginNewShop
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.Accounts
import java.io.File

/** Job 10: the answers every request may get: update first (A0802), or log in again. */
@RunWith(RobolectricTestRunner::class)
class TokenInterceptorTest {

    private val backend = TestBackend.start()
    /**
     * Records the activities the application starts, which is how the installer and the login
     * screen are detected.
     */
    private val application = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun forcedUpdateAnswerShowsTheUpdateDialogAndDownloadsThePackage() {
        loginNewShop("13925000006", "六号门店")
        // The package's bytes only need to match after the download.
        val apk = "simple_order 2.0.0".toByteArray()
        backend.uploads.put("app/simple_order-2.0.0.apk", apk, "application/vnd.android.package-archive")
        Accounts.downloadUrl = backend.url() + "/bucket/app/simple_order-2.0.0.apk"
        // A minimum version of 2.0.0 makes the backend answer with the forced update.
        Accounts.minimumVersion = "2.0.0"
        // Accounts is shared, so the finally block resets it for later tests.
        try {
            val me = Robolectric.buildActivity(SimpleMeInfoActivity::class.java).setup().get()
            // The dialog is found by its tag once its view exists.
            waitUntil("the update dialog") { me.supportFragmentManager.findFragmentByTag("forced_update_dialog")?.view != null }
            val dialog = me.supportFragmentManager.findFragmentByTag("forced_update_dialog") as UpdateMsgDialogFragment
            assertEquals("当前版本过低，请更新到最新版本", dialog.requireView().findViewById<TextView>(R.id.tv_msg).text.toString())
            tap(dialog.requireView().findViewById(R.id.btn_ok))

            // The sequence reads started activities until none is left. It consumes them as it
            // goes, and matches any with the package's MIME type.
            waitUntil("the installer") {
                generateSequence { application.nextStartedActivity }.any { it.type == "application/vnd.android.package-archive" }
            }
            // The download goes to update.apk in the app's external downloads directory.
            val downloaded = File(me.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
            assertArrayEquals(apk, downloaded.readBytes())
        } finally {
            Accounts.minimumVersion = "0"
            Accounts.downloadUrl = ""
        }
    }

    @Test
    fun invalidTokenLeadsToLoginWithItsMessage() {
        loginNewShop("13925000007", "七号门店")
        // A token unknown to the backend, so the next request is refused.
        MUserManager.refreshTokenInfo("none", "no-such-token")
        Robolectric.buildActivity(SimpleMeInfoActivity::class.java).setup()

        waitUntil("the login screen") {
            generateSequence { application.nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name }
        }
        assertTrue(ShadowToast.showedToast("登录已过期，请重新登录"))
        // The session is dropped as well as the screen changed.
        assertTrue(!MUserManager.isLogin())
    }
}
