/*
 * Follows messages from backend.news to the device: a notification, the news centre's list, the Me
 * tab's unread dot and per-user read state. runStartedServices runs the services started so far,
 * which delivers the push. The client id has to be bound to the employee before a message is sent.
 */
package com.talderia.getui.service.news

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.util.ArrayMap
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.login.login.LoginActivity
import com.peltafen.login.login.LoginSmsFragment
import com.talderia.core.utils.MUserManager
import com.talderia.getui.service.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.MyRetrofit as SimpleOrderRetrofit
import com.talderia.simple_order.WelcomeActivity
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.registerShop
import com.talderia.simple_order.testing.runStartedServices
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import com.talderia.simple_order.utils.LibInitUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 46: messages the backend pushes through Getui, the news centre and the Me tab's unread dot. */
@RunWith(RobolectricTestRunner::class)
class NewsCenterTest {
    /**
     * Started anew for each test instance.
     */
    private val backend = TestBackend.start()
    /**
     * Records the activities the application starts.
     */
    private val application = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun pushedMessageShowsInTheNewsCentreAndReadingItClearsTheUnreadDot() {
        registerShop("13922000001", "消息一号店")
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        tap(ShadowDialog.getLatestDialog().findViewById(com.peltafen.view.R.id.btn_right))   // consent: push starts
        runStartedServices()
        var toLogin: Intent? = null
        // Keeps the intent the welcome screen started, so LoginActivity is built with it.
        waitUntil("the login screen") { shadowOf(welcome).nextStartedActivity?.also { toLogin = it } != null }
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        waitUntil("the AES key") { login.getAesKey().isNotEmpty() }
        tap(login.findViewById(com.peltafen.login.R.id.checkbox))
        tap(login.findViewById(com.peltafen.login.R.id.tv_sms_login))
        // Waits for the SMS tab's fragment before filling its fields.
        waitUntil("the SMS tab") { login.supportFragmentManager.fragments.any { it is LoginSmsFragment && it.isVisible } }
        val sms = login.supportFragmentManager.fragments.single { it is LoginSmsFragment }.requireView()
        sms.findViewById<EditText>(com.peltafen.login.R.id.et_phone_number).setText("13922000001")
        tap(sms.findViewById(com.peltafen.login.R.id.tv_get_code))
        // The toast means a code exists in the store.
        waitUntil("the login code") { ShadowToast.getTextOfLatestToast() == "操作成功" }
        sms.findViewById<EditText>(com.peltafen.login.R.id.et_phone_code).setText(backend.store.smsCode("13922000001"))
        tap(sms.findViewById(com.peltafen.login.R.id.btn_login_sms))
        var toMain: Intent? = null
        // The intent the login started is kept for building the main screen.
        waitUntil("the main screen") { application.nextStartedActivity?.also { toMain = it } != null }
        val boss = backend.store.employeesOf(backend.store.accountByPhone("13922000001")).single()
        // Sending before the client id is bound would reach no device.
        waitUntil("the client id bound") { backend.store.clientIds(boss).isNotEmpty() }

        val main = Robolectric.buildActivity(SimpleMainActivity::class.java, toMain).setup()
        // Checking the Me tab brings the unread dot into view.
        main.get().findViewById<RadioButton>(R.id.rb_setting).isChecked = true
        // Re-reads the dot's visibility on each call.
        val dot = { main.get().findViewById<View>(R.id.v_unread).visibility }
        waitUntil("no unread dot") { dot() == View.GONE }
        // Sends a type-4 message with a title, a content and an empty last argument.
        backend.news.send(boss, 4, "新消息", "进货单已入库", "")
        // Runs the push service so the message becomes a notification.
        runStartedServices()
        val shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        assertEquals("新消息", shown.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // The test pauses and resumes the screen, and only then expects the dot to show.
        main.pause().resume()
        waitUntil("the unread dot") { dot() == View.VISIBLE }

        tap(main.get().findViewById(R.id.fl_message))
        // The centre is built from the intent the message entry started.
        val centre = Robolectric.buildActivity(NewsCenterActivity::class.java, application.nextStartedActivity).setup().get()
        val list = centre.findViewById<RecyclerView>(R.id.recyclerview)
        waitUntil("the message in the list") {
            list.getChildAt(0)?.findViewById<TextView>(R.id.tv_content)?.text == "进货单已入库"
        }
        // Opening the centre marks every message read at the backend.
        waitUntil("all read") { backend.news.messages.all { it.read } }
        main.pause().resume()
        waitUntil("no unread dot") { dot() == View.GONE }
    }

    @Test
    fun clickOnTheNotificationOpensTheScreenItNames() {
        registerShop("13922000002", "消息二号店")
        val boss = backend.store.employeesOf(backend.store.accountByPhone("13922000002")).single()
        // Logs in by opening a session directly in the store and marking the user logged in. Push
        // is then started through initThirdLibs without the consent screen.
        val session = backend.store.open(boss)
        MUserManager.refreshTokenInfo(session.refreshToken, session.token)
        MUserManager.setLogin(true)
        LibInitUtils.initThirdLibs()
        runStartedServices()
        // The session's client id being set shows the push binding happened.
        waitUntil("the client id bound") { session.clientId != null }

        backend.news.send(boss, 4, "新消息", "有一条新消息", "")
        runStartedServices()
        val shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Fires the notification's intent as a tap would.
        shown.allNotifications.single().contentIntent.send()
        waitUntil("the news centre") {
            application.nextStartedActivity?.component?.className == NewsCenterActivity::class.java.name
        }
    }

    @Test
    fun eachUserHasTheirOwnMessagesAndReadState() {
        registerShop("13922000003", "消息三号店")
        registerShop("13922000004", "消息四号店")
        // Two shops, each with one employee.
        val (three, four) = listOf("13922000003", "13922000004").map {
            backend.store.employeesOf(backend.store.accountByPhone(it)).single()
        }
        // Type 16, one message per shop.
        backend.news.send(three, 16, "续费提醒", "三号店的服务将到期", "")
        backend.news.send(four, 16, "续费提醒", "四号店的服务将到期", "")
        // Page 1 of 20, in the map the list call takes.
        val page = ArrayMap<String, Any>().apply { put("pageNo", 1); put("pageSize", 20) }

        backend.store.open(three).also { MUserManager.refreshTokenInfo(it.refreshToken, it.token) }
        // Shop three sees only its own message.
        assertEquals(listOf("三号店的服务将到期"), MyRetrofit.create.getNewsList(page).blockingFirst().list?.map { it.content })
        MyRetrofit.create.readAll().blockingFirst()
        // After readAll, shop three's latest-message content is empty.
        assertEquals("", SimpleOrderRetrofit.create.getMyNews().blockingFirst().content)
        backend.store.open(four).also { MUserManager.refreshTokenInfo(it.refreshToken, it.token) }
        // Shop four's message is still unread, so its content comes back.
        assertEquals("四号店的服务将到期", SimpleOrderRetrofit.create.getMyNews().blockingFirst().content)
    }
}
