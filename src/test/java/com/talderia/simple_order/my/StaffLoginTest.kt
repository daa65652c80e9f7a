/*
 * A staff member logs in by SMS code and sees only what the role allows. The owner is logged in
 * first and creates, through the API, a role holding the single resource "appOrder_200001" and a
 * staff member with that role and isAuthLogin set. The login screen is then driven step by step:
 * checkbox, SMS tab, phone number, code request, then the code the backend stored. The activity
 * start that login queues is captured and checked to target SimpleMainActivity, and the main
 * screen is built from that intent. Its tabs are then checked against the role.
 */
package com.talderia.simple_order.my

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.peltafen.login.login.LoginActivity
import com.peltafen.login.login.LoginSmsFragment
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.NoPermissionFragment
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.data.StaffBean
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.logInOwner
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

/** Jobs 36 and 37 joined: a staff member logs in through the login screen and sees only what the role allows. */
@RunWith(RobolectricTestRunner::class)
class StaffLoginTest {

    /**
     * Collects text depth-first: a TextView yields its own text, a ViewGroup yields its children's
     * texts in child order, and any other view yields nothing, so an empty layout gives an empty
     * list.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aStaffMemberSeesOnlyTheFunctionsOfTheRole() {
        val store = TestBackend.start().store
        logInOwner("13918000021", "授权店")
        // The call returns the new role's id, which is passed straight into the staff member's
        // roleIds so the staff member holds exactly this role.
        val roleId = MyRetrofit.create.addRolePermission(hashMapOf("roleName" to "开单员",
            "urlResourceIds" to arrayListOf("appOrder_200001"), "sensitiveCodes" to arrayListOf<String>())).blockingFirst()
        MyRetrofit.create.addStaff(StaffBean(roleIds = arrayListOf(roleId), realName = "小张", phone = "13918000022",
            isAuthLogin = true)).blockingFirst()

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Nothing is tapped until the login screen's AES key is non-empty, so the later steps run
        // only once that key has been fetched.
        waitUntil("the AES key") { login.getAesKey().isNotEmpty() }
        tap(login.findViewById(com.peltafen.login.R.id.checkbox))
        tap(login.findViewById(com.peltafen.login.R.id.tv_sms_login))
        // The SMS fragment's view is read only after it is visible, so requireView on the next
        // line has a view to return.
        waitUntil("the SMS tab") { login.supportFragmentManager.fragments.any { it is LoginSmsFragment && it.isVisible } }
        val sms = login.supportFragmentManager.fragments.single { it is LoginSmsFragment }.requireView()
        sms.findViewById<EditText>(com.peltafen.login.R.id.et_phone_number).setText("13918000022")
        tap(sms.findViewById(com.peltafen.login.R.id.tv_get_code))
        // The toast "操作成功" marks the code request as answered; only after it does the backend hold
        // a code for this phone, which store.smsCode then reads.
        waitUntil("the login code") { ShadowToast.getTextOfLatestToast() == "操作成功" }
        sms.findViewById<EditText>(com.peltafen.login.R.id.et_phone_code).setText(store.smsCode("13918000022"))
        tap(sms.findViewById(com.peltafen.login.R.id.btn_login_sms))

        val application = shadowOf(RuntimeEnvironment.getApplication())
        var toMain: Intent? = null
        // nextStartedActivity removes the intent from the queue as it reads it, so it is kept in
        // toMain the moment it is non-null.
        waitUntil("the main screen") { application.nextStartedActivity?.also { toMain = it } != null }
        assertEquals(SimpleMainActivity::class.java.name, toMain!!.component?.className)
        // isSuperEmployee is false for this login, unlike the owner's.
        assertFalse(MUserManager.isSuperEmployee())
        // Robolectric does not launch a started activity by itself, so the main screen is built
        // from the captured intent.
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java, toMain).setup().get()
        tap(main.findViewById(R.id.rb_statistics))   // the role holds no data analysis
        waitUntil("the no-permission page") {
            main.supportFragmentManager.fragments.any { it is NoPermissionFragment && it.isVisible }
        }
        tap(main.findViewById(R.id.rb_setting))   // nor staff management, which the owner's Me tab lists
        waitUntil("the Me tab") { main.supportFragmentManager.fragments.any { it is SimpleMyFragment && it.isVisible } }
        val me = main.supportFragmentManager.fragments.single { it is SimpleMyFragment }.requireView()
        // Waiting for "基础设置" first means the Me tab has filled in its functions; without it the
        // absence check below could pass on a list that is still empty.
        waitUntil("its functions") { texts(me).contains("基础设置") }
        assertFalse(texts(me).contains("员工管理"))
    }
}
