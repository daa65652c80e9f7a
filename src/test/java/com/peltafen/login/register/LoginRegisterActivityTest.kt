/*
 * Registers a shop through LoginRegisterActivity's first step. It checks the second step's phone,
 * the store's new shop and owner, and that the login button closes the screen.
 */
package com.peltafen.login.register

import android.view.View
import android.widget.TextView
import com.peltafen.login.R
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.registerShopOnScreen
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginRegisterActivityTest {

    private val backend = TestBackend.start()

    @Test
    fun registeringWithTheTextedCodeCreatesTheShop() {
        val activity = Robolectric.buildActivity(LoginRegisterActivity::class.java).setup().get()
        // Index 1 is the shop type choice noted beside it, and it is stored as tenantTypeId "2".
        registerShopOnScreen(activity, "四号面馆", "王老板", "13900000004", 1)   // 批发

        // The second step is recognised by its tv_phone view appearing.
        waitUntil("the second step") { activity.findViewById<View>(R.id.tv_phone) != null }
        assertEquals("13900000004", activity.findViewById<TextView>(R.id.tv_phone).text.toString())
        val owner = backend.store.employeesOf(backend.store.accountByPhone("13900000004")).single()
        val shop = backend.store.tenants[owner.tenantId]!!
        assertEquals(listOf("四号面馆", "2", "王老板"), listOf(shop.name, shop.tenantTypeId, owner.name))
        tap(activity.findViewById(R.id.btn_login))
        // Tapping login finishes the registration screen.
        assertTrue(activity.isFinishing)
    }
}
