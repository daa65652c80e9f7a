/*
 * Runs a WeChat sign-in against the test backend. A shop is registered for a phone and the login
 * screen is opened. A successful SendAuth reply is then delivered the way the WeChat app calls
 * back. WXEntryActivity sends the account, which is not bound yet, to phone binding. Once the
 * phone and the code the backend texted are entered, the flow reaches the main screen, and the
 * backend has stored the WeChat user on that phone's account.
 */
package com.talderia.simple_order.wxapi

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.peltafen.login.R
import com.peltafen.login.login.LoginActivity
import com.peltafen.login.login.PhoneBindActivity
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 4: signing in with WeChat; an account WeChat does not know yet binds a phone first. */
@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {

    @Test
    fun weChatReplyForAnUnboundAccountLeadsThroughPhoneBindingToTheMainScreen() {
        val backend = TestBackend.start()
        TestBackend.registerShop("13925000008", "八号门店")
        val app = RuntimeEnvironment.getApplication()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The key is filled in after setup() returns, so the test waits for it before WeChat
        // replies.
        waitUntil("the AES key") { login.getAesKey().isNotEmpty() }

        // the WeChat app grants the sign-in: it calls the app back through the SDK's channel
        val reply = SendAuth.Resp().apply { errCode = 0; code = "wx-user-8"; state = "state" }
        // The SDK's send starts an activity in targetPkgName. Robolectric only records that start,
        // so the test reads it back and builds WXEntryActivity itself.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            bundle = Bundle().also { reply.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        val callback = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, callback.component?.className)
        // setup() creates, starts and resumes WXEntryActivity with the callback intent, and the
        // reply in that intent is handled there.
        Robolectric.buildActivity(WXEntryActivity::class.java, callback).setup()

        var toBind: Intent? = null
        // nextStartedActivity removes the start it returns, so the intent is kept in toBind inside
        // the wait rather than read a second time.
        waitUntil("the phone binding") { shadowOf(app).nextStartedActivity?.also { toBind = it } != null }
        assertEquals(PhoneBindActivity::class.java.name, toBind!!.component?.className)
        val bind = Robolectric.buildActivity(PhoneBindActivity::class.java, toBind).setup().get()
        bind.findViewById<EditText>(R.id.et_phone_number).setText("13925000008")
        tap(bind.findViewById(R.id.tv_get_code))
        waitUntil("the code") { ShadowToast.getTextOfLatestToast() == "操作成功" }
        bind.findViewById<EditText>(R.id.et_phone_code).setText(backend.store.smsCode("13925000008"))
        tap(bind.findViewById(R.id.btn_bind))

        waitUntil("the main screen") {
            // Each call of nextStartedActivity removes one recorded start, so the sequence drains
            // them and looks for the main screen among them.
            generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == SimpleMainActivity::class.java.name }
        }
        // The code from the WeChat reply ends up as the WeChat user of the account that owns the
        // bound phone.
        assertEquals("wx-user-8", backend.store.accountByPhone("13925000008").wechatUser)
    }
}
