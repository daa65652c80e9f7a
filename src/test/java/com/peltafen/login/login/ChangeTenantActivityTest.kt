/*
 * Builds an account with two shops in the store, logs in to the first, then taps the second in
 * ChangeTenantActivity. Passing requires a new token whose session belongs to the branch's
 * employee, and the first session closed.
 */
package com.peltafen.login.login

import androidx.recyclerview.widget.RecyclerView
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
import server.Store

@RunWith(RobolectricTestRunner::class)
class ChangeTenantActivityTest {

    private val backend = TestBackend.start()

    @Test
    fun switchingToTheOtherShopGivesATokenForIt() {
        val store = backend.store
        registerShop("13900000005", "五号面馆")
        val account = store.accountByPhone("13900000005")
        // A second tenant added straight to the store with a fresh id.
        val branch = Store.Tenant().apply { id = store.newId(); name = "五号分店"; tenantTypeId = "1" }
        store.tenants[branch.id] = branch
        // An employee of the same account in the branch, so the account now has two employees.
        val clerk = Store.Employee().apply { id = store.newId(); accountId = account.id; tenantId = branch.id; name = "店员" }
        store.employees[clerk.id] = clerk
        // Index 0 is the shop registered by registerShop.
        val first = store.open(store.employeesOf(account)[0])   // logged in to the first shop
        MUserManager.refreshTokenInfo(first.refreshToken, first.token)

        val activity = Robolectric.buildActivity(ChangeTenantActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
        // The list loads asynchronously. Position 1 is expected to be the branch.
        waitUntil("the shops") { list.findViewHolderForAdapterPosition(1) != null }
        tap(list.findViewHolderForAdapterPosition(1)!!.itemView)

        // The kept tenant name changing marks the end of the switch.
        waitUntil("the switch") { MUserManager.getTenantName() == "五号分店" }
        assertEquals(clerk, store.session(MUserManager.getToken()).employee)
        // The old token no longer has a session.
        assertNull(store.session(first.token))
    }
}
