package com.talderia.simple_order

import android.os.Looper
import android.widget.TextView
import com.peltafen.common.GlobalApplication
import com.peltafen.login.login.LoginActivity
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.constants.Constants
import com.talderia.simple_order.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    @Test
    fun firstLaunchAsksConsentThenChecksForUpdatesAndGoesToLogin() {
        TestBackend.start()
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(true, dialog?.isShowing)

        dialog!!.findViewById<TextView>(com.peltafen.view.R.id.btn_right).performClick()
        // the update check goes to the backend on the io thread, and its answer comes back on the main thread
        for (i in 0 until 50) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(activity).nextStartedActivity?.let { started ->
                    assertEquals(LoginActivity::class.java.name, started.component?.className); true
                } == true) break
            if (i == 49) throw AssertionError("no screen was started after the update check")
        }
        assertEquals("2026-11-13", SpUtils.getCacheString(GlobalApplication.getContext(), Constants.KEY_TYPE_SQ))
    }
}
