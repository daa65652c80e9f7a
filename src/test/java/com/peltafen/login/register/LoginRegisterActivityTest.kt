package com.peltafen.login.register

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.peltafen.login.R
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginRegisterActivityTest {

    private val backend = TestBackend.start()

    @Test
    fun registeringWithTheTextedCodeCreatesTheShop() {
        val activity = Robolectric.buildActivity(LoginRegisterActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_tenant_name).setText("四号面馆")
        activity.findViewById<EditText>(R.id.et_name).setText("王老板")
        activity.findViewById<EditText>(R.id.et_phone_number).setText("13900000004")
        tap(activity.findViewById(R.id.tv_get_code))
        waitUntil("the code") { ShadowToast.getTextOfLatestToast() == "发送成功" }
        activity.findViewById<EditText>(R.id.et_phone_code).setText(backend.store.smsCode("13900000004"))
        tap(activity.findViewById(R.id.tv_tenant))
        waitUntil("the shop types") { ShadowDialog.getLatestDialog() is AlertDialog }
        val types = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        types.performItemClick(types.adapter.getView(1, null, types), 1, 1)   // 批发
        tap(activity.findViewById(R.id.checkbox))

        tap(activity.findViewById(R.id.btn_next))

        waitUntil("the second step") { activity.findViewById<View>(R.id.tv_phone) != null }
        assertEquals("13900000004", activity.findViewById<TextView>(R.id.tv_phone).text.toString())
        val owner = backend.store.employeesOf(backend.store.accountByPhone("13900000004")).single()
        val shop = backend.store.tenants[owner.tenantId]!!
        assertEquals(listOf("四号面馆", "2", "王老板"), listOf(shop.name, shop.tenantTypeId, owner.name))
        tap(activity.findViewById(R.id.btn_login))
        assertTrue(activity.isFinishing)
    }
}
