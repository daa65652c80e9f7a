/*
 * Checks logging out from the personal info screen against the test backend: an owner is logged
 * in, logout is tapped and confirmed in its dialog, and the test waits for the local login flag to
 * clear. It then checks both sides: the next activity started is the login screen, and the
 * backend's store no longer holds the session under the login's token.
 */
package com.talderia.simple_order.my

import com.peltafen.login.login.LoginActivity
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.R
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.logInOwner
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        val store = TestBackend.start().store
        val login = logInOwner("13800000008", "八号店")

        val activity = Robolectric.buildActivity(SimpleMeInfoActivity::class.java).setup().get()
        // The logout button opens a confirmation dialog, so the latest dialog's OK button is what
        // sets the logout going.
        tap(activity.findViewById(R.id.btn_logout))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))

        // Logout completes asynchronously, so the assertions below run only after MUserManager
        // reports no login.
        waitUntil("the logout") { !MUserManager.isLogin() }
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertNull(store.session(login.token))   // the server dropped the session
    }
}
