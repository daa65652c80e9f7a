package com.talderia.simple_order.order

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderia.simple_order.R
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

/** Job 16's edit: a saved order, changed from its detail, is stored anew and moves stock by the difference. */
@RunWith(RobolectricTestRunner::class)
class OrderEditTest {
    private val orders = OrderDetailTest()

    @Test
    fun aQuantityChangedFromTheDetailIsStoredWithItsTotalAndMovesStockByTheDifference() {
        val backend = TestBackend.start()
        val boss = orders.openShop("13990000001", "修改一号店")
        val (order, opened) = orders.checkout("苹果" to 2)
        val detail = Robolectric.buildActivity(SimpleOrderDetailActivity::class.java, opened).setup().get()
        waitUntil("the detail") { detail.orderDetail != null }
        assertEquals(48, orders.stock(backend, boss, "苹果"))

        orders.menu(detail, "修改")
        val edit = next(SimpleOrderEditActivity::class.java).get()
        val tab = waitFor("the order on the edit screen") {
            edit.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .firstOrNull { it is SimpleSaleOrderPlaceOrderFragment<*> && it.isVisible } as SimpleSaleOrderPlaceOrderFragment<*>?
        }
        val lines = tab.requireView().findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("its line") { rows(lines).isNotEmpty() }
        rows(lines)[0].findViewById<EditText>(R.id.et_num).setText("5")
        tap(tab.requireView().findViewById(R.id.btn_ok))
        waitUntil("checkout") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val pay = next(SimpleOrderPayCenterActivity::class.java).get()
        val ways = pay.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the payment types") { (ways.adapter?.itemCount ?: 0) > 0 }
        tap(rows(ways)[0].findViewById<TextView>(R.id.tv_payN))
        rows(ways)[0].findViewById<EditText>(R.id.et_pay).setText("25")
        tap(pay.findViewById(R.id.btn_ok))

        waitUntil("the edit saved") { order.lines.single()["num"].asDouble == 5.0 }
        assertEquals(BigDecimal("25.00"), order.realAmount)
        assertEquals(45, orders.stock(backend, boss, "苹果"))
        assertEquals(1, backend.orders.orders.values.count { it.tenantId == boss.tenantId })
    }
}
