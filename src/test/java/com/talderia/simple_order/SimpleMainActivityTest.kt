/*
 * Drives SimpleMainActivity under Robolectric against the in-process TestBackend, and each test
 * reads and edits the backend's store directly. A shop is logged in, the store is changed, the
 * activity is built, and the test waits for the screen or the store to show the change. The
 * @Before step resets static state held in Constants. Without it, values left by an earlier test
 * in the same process would be read by the next one.
 */
package com.talderia.simple_order

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.talderia.core.constants.Constants
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.loginNewShop
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 6: the main screen's expiry banner and its reload of changed permissions. */
@RunWith(RobolectricTestRunner::class)
class SimpleMainActivityTest {

    /**
     * Each JUnit test gets a fresh instance, so this is fetched once per test. The tests reach
     * tenants, accounts, roles and sessions through it.
     */
    private val store = TestBackend.start().store

    @Before
    fun newProcess() {
        // what the app keeps in memory for its process, as a new process starts without it
        Constants.todayIsEnableDate = null
        Constants.rolePermissionData.clear()
        Constants.REFRESH_RESOURCE_TIME_OUT = 0
    }

    @Test
    fun shopPastItsTrialShowsTheExpiryBanner() {
        val session = loginNewShop("13925000004", "四号门店")
        val shop = store.tenants[session.employee.tenantId]!!
        // A new shop's service spans 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms between
        // start and end.
        assertEquals(30L * 24 * 60 * 60 * 1000, shop.serviceEnd - shop.serviceStart)
        // Setting the end one second before now means the service has already ended when the
        // activity loads.
        shop.serviceEnd = System.currentTimeMillis() - 1000

        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        waitUntil("the banner") { main.findViewById<View>(R.id.ll_expired_hint).visibility == View.VISIBLE }
        assertEquals("您使用的服务已到期\n续费后可解锁此功能", main.findViewById<TextView>(R.id.tv_expired_hint_text).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_to_renew).visibility)
    }

    @Test
    fun passwordReminderTickedAndConfirmedIsTurnedOffAtTheServer() {
        val session = loginNewShop("13925000010", "十号门店")
        Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        // single fails unless exactly one shown dialog carries the reminder message, so a missing
        // reminder and a doubled one both fail.
        val reminder = ShadowDialog.getShownDialogs().single {
            it.findViewById<TextView>(R.id.tv_msg)?.text.toString().startsWith("为了账户安全")
        }
        tap(reminder.findViewById(R.id.checkbox))
        tap(reminder.findViewById(R.id.btn_ok))
        // What is waited on is the account record's flag at the backend, not the dialog closing,
        // so the tick and confirm must reach the server.
        waitUntil("the reminder turned off") { store.accounts[session.employee.accountId]!!.pwdRemindClosed }
    }

    @Test
    fun permissionChangeReloadsTheFunctions() {
        val session = loginNewShop("13925000005", "五号门店")
        // This changes the backend's employee object before the activity is built, so the
        // functions the screen loads come from the role.
        session.employee.superEmployee = false   // a staff member, whose functions are their role's
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        // The report function is present at first, so the later assertFalse shows a change rather
        // than a permission that never loaded.
        waitUntil("the functions") { MpsUtils.hasPermissionCheck("appReport_400001", false) }

        // the role loses the reports, as the role editor leaves it
        store.roles[session.employee.roleIds[0]]!!.functions.remove("appReport_400001")
        // The role edit is followed by permissionsChanged. The tap on the settings tab then leads
        // to the notice waited on below.
        store.permissionsChanged(session.employee.roleIds[0])
        tap(main.findViewById<RadioButton>(R.id.rb_setting))
        waitUntil("the notice") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_msg)?.text?.toString() == "角色权限发生变化，需要刷新权限" }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_single))

        val application = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil("the main screen reopened") {
            // generateSequence drains the application's started-activity queue until it returns
            // null. any stops at the first SimpleMainActivity intent whose isRefreshMain is true,
            // and earlier intents are skipped.
            generateSequence { application.nextStartedActivity }.any {
                it.component?.className == SimpleMainActivity::class.java.name && it.getBooleanExtra("isRefreshMain", false)
            }
        }
        assertFalse(MpsUtils.hasPermissionCheck("appReport_400001", false))
        // The backend session's resourceChanged is false again once the app has reloaded its
        // functions.
        assertFalse(store.session(session.token).resourceChanged)
    }
}
