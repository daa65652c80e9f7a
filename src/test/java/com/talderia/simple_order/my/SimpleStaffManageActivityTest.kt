/*
 * Walks through staff management against the test backend: a role is added through the API, a
 * staff member is added with that role through the add screen and role picker, the seats are
 * filled through the API and a further add is refused, then the member's login is withdrawn and
 * both the refused login and the freed seat are checked.
 */
package com.talderia.simple_order.my

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.StaffBean
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.logInOwner
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 36: staff management from the Me tab: a staff member added with a role, edited (a withdrawn login is refused
 * at login), and the shop's seat limit. */
@RunWith(RobolectricTestRunner::class)
class SimpleStaffManageActivityTest {

    @Test
    fun aStaffMemberIsAddedWithARoleAndEditedWithinTheShopsSeats() {
        val store = TestBackend.start().store
        logInOwner("13918000011", "员工店")
        // blockingFirst makes the role exist before the screens open; with it the picker lists two
        // roles.
        MyRetrofit.create.addRolePermission(hashMapOf("roleName" to "收银员",
            "urlResourceIds" to arrayListOf("appOrder_200001"), "sensitiveCodes" to arrayListOf<String>())).blockingFirst()

        val manager = Robolectric.buildActivity(SimpleStaffManageActivity::class.java).setup().get()
        // 1/3: the owner alone takes one of three seats.
        waitUntil("the seats") { manager.findViewById<TextView>(R.id.tv_right).text == "1/3" }
        tap(manager.findViewById(R.id.btn_add))
        // The add screen starts only after the seat check answers, hence the wait.
        waitUntil("the add screen") { shadowOf(manager).peekNextStartedActivity() != null }
        val add = Robolectric.buildActivity(SimpleStaffAddActivity::class.java,
            shadowOf(manager).nextStartedActivity).setup().get()
        add.findViewById<EditText>(R.id.et_name).setText("小李")
        add.findViewById<EditText>(R.id.et_phone).setText("13918000012")
        tap(add.findViewById(R.id.tv_chose))
        val toRoles = shadowOf(add).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectRoleActivity::class.java, toRoles.intent).setup().get()
        val roles = select.findViewById<RecyclerView>(R.id.recyclerview)
        waitUntil("the roles") { roles.adapter!!.itemCount == 2 }
        // The list is measured and laid out by hand so the view holder at position 1 exists;
        // without it findViewHolderForAdapterPosition gives null.
        roles.measure(0, 0); roles.layout(0, 0, 1000, 2000)
        tap(roles.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.tv_check))
        tap(select.findViewById(R.id.btn_confirm))
        // The picker's result goes to the add screen by hand, with RESULT_OK.
        shadowOf(add).receiveResult(toRoles.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
        assertEquals("收银员", add.findViewById<TextView>(R.id.tv_chose).text)
        tap(add.findViewById(R.id.tv_right))
        waitUntil("the staff member saved") { add.isFinishing }
        val staff = store.employeesOf(store.accountByPhone("13918000012")).single()
        assertEquals("小李", staff.name)
        // roleIds must hold just the new role's id within the staff member's tenant.
        assertEquals(listOf(store.roles.values.single { it.name == "收银员" && it.tenantId == staff.tenantId }.id), staff.roleIds)

        // the third staff login fills the shop's seats: adding a fourth is refused before its screen opens
        MyRetrofit.create.addStaff(StaffBean(roleIds = ArrayList(staff.roleIds), realName = "小王", phone = "13918000013",
            isAuthLogin = true)).blockingFirst()
        while (shadowOf(manager).nextStartedActivity != null) continue   // the screens started so far
        tap(manager.findViewById(R.id.btn_add))
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "授权账户数已满，请联系业务员购买席位" }
        // null shows no add screen started after the drain above.
        assertNull(shadowOf(manager).nextStartedActivity)

        // editing: the login withdrawn frees a seat
        val edit = Robolectric.buildActivity(SimpleStaffAddActivity::class.java, android.content.Intent()
            .putExtra("type", 1).putExtra("StaffBean", StaffBean(id = staff.id))).setup().get()
        waitUntil("the staff member's data") { edit.findViewById<EditText>(R.id.et_name).text.toString() == "小李" }
        // The switch withdraws the login; after saving, authLogin on the backend record read
        // earlier is false.
        tap(edit.findViewById(R.id.iv_switch))
        tap(edit.findViewById(R.id.tv_right))
        waitUntil("the change saved") { edit.isFinishing }
        assertFalse(staff.authLogin)
        // The login package's own MyRetrofit makes the login calls, not the app's client used
        // above.
        val login = com.peltafen.login.MyRetrofit.create
        login.loginGetSmsCode(hashMapOf("mobile" to "13918000012")).blockingFirst()
        // runCatching turns the refused login into its exception, whose message carries the
        // refusal text.
        val refused = runCatching { login.login(hashMapOf("loginType" to "2", "mobile" to "13918000012",
            "verificationCode" to store.smsCode("13918000012"))).blockingFirst() }.exceptionOrNull()
        assertEquals("该账号未授权登录", refused?.message)
        // With the login withdrawn a seat is free, so the add screen opens again.
        tap(manager.findViewById(R.id.btn_add))
        waitUntil("the add screen") { shadowOf(manager).peekNextStartedActivity() != null }
    }
}
