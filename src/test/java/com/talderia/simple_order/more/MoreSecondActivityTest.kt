/*
 * Exercises the about screen against TestBackend. logIn registers a shop and saves a session
 * opened directly in the backend store, and each test then builds MoreSecondActivity or the screen
 * it leads to. Started screens are taken from a shadow's next started intent and built by hand.
 * The waits poll toasts, adapter data or text until the backend's answers arrive.
 */
package com.talderia.simple_order.more

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.peltafen.login.login.CancelAccountActivity
import com.peltafen.login.login.CancelAccountFinalActivity
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.R
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.registerShop
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 48: the Me tab's "about" screen (其他): update check, release log, network check, account cancelling. */
@RunWith(RobolectricTestRunner::class)
class MoreSecondActivityTest {

    /**
     * Skips SMS login by opening a session for the shop's employee in the store. single() requires
     * exactly one employee for the account.
     */
    private fun logIn(phone: String) {
        val store = TestBackend.start().store
        registerShop(phone, "关于小店")
        val login = store.open(store.employeesOf(store.accountByPhone(phone)).single())
        MUserManager.refreshTokenInfo(login.refreshToken, login.token)
        MUserManager.setLogin(true)
    }

    @Test
    fun updateCheckAndReleaseLogComeFromTheBackend() {
        logIn("13924000001")
        val more = Robolectric.buildActivity(MoreSecondActivity::class.java).setup().get()
        tap(more.findViewById(R.id.menu_version))
        // The update check answers with a toast, and the wait passes only on that exact text.
        waitUntil("the update check") { ShadowToast.getTextOfLatestToast() == "当前版本已为最新，无需更新" }

        tap(more.findViewById(R.id.menu_version_log))
        val log = Robolectric.buildActivity(VersionUpdateLogActivity::class.java, shadowOf(more).nextStartedActivity)
            .setup().get()
        val adapter = log.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<*, *>
        waitUntil("the release log") { adapter.data.isNotEmpty() }
        // The first release log entry must carry version 1.0.0.
        assertEquals("1.0.0", (adapter.data[0] as VersionUpdataLogBean).appVersion)
    }

    @Test
    fun networkCheckTimesTheBackendsAnswer() {
        logIn("13924000002")
        val check = Robolectric.buildActivity(NetCheckActivity::class.java).setup().get()
        // Passes once tv_2's text starts with the completed API probe message.
        waitUntil("the API probe") { check.findViewById<TextView>(R.id.tv_2).text.startsWith("Base 接口测试：已完成") }
    }

    @Test
    fun cancellingTheAccountLeadsToTheFinalStep() {
        logIn("13924000003")
        val more = Robolectric.buildActivity(MoreSecondActivity::class.java).setup().get()
        tap(more.findViewById(R.id.menu_cancel))
        // The intent is checked to name CancelAccountActivity before that activity is built from
        // it.
        val toFirst = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CancelAccountActivity::class.java.name, toFirst.component?.className)
        val first = Robolectric.buildActivity(CancelAccountActivity::class.java, toFirst).setup().get()
        tap(first.findViewById(R.id.btn_next))
        val toFinal = shadowOf(first).nextStartedActivity
        assertEquals(CancelAccountFinalActivity::class.java.name, toFinal.component?.className)
        // The default is true, so the check fails both when isTemp is true and when the extra is
        // absent.
        assertFalse(toFinal.getBooleanExtra("isTemp", true))
    }
}
