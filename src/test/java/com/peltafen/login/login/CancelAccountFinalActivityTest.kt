/*
 * Cancels a logged-in account from CancelAccountFinalActivity and checks both sides: the toast on
 * screen, the account gone from the backend's store, and the next screen being LoginActivity.
 */
package com.peltafen.login.login

import com.peltafen.login.R
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.registerShop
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CancelAccountFinalActivityTest {

    private val backend = TestBackend.start()

    @Test
    fun cancellingTheAccountRemovesItAtTheBackendAndGoesToLogin() {
        val store = backend.store
        registerShop("13900000006", "六号面馆")
        // The account's single employee gets a session opened directly in the store, so no login
        // screen is needed.
        val session = store.open(store.employeesOf(store.accountByPhone("13900000006")).single())
        MUserManager.refreshTokenInfo(session.refreshToken, session.token)
        val activity = Robolectric.buildActivity(CancelAccountFinalActivity::class.java).setup().get()

        // The box is ticked before confirming, as a user would.
        tap(activity.findViewById(R.id.checkbox))
        tap(activity.findViewById(R.id.btn_confirm))

        // The request is asynchronous, so the test waits for any toast before checking its text.
        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast())
        assertNull(store.accountByPhone("13900000006"))
        // Reads the next activity the application was asked to start.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next?.component?.className)
    }
}
