/*
 * These tests edit a saved order from its detail and check that the backend stores the change in
 * place. They reuse OrderDetailTest's openShop, checkout, menu and stock. edit taps 修改 and waits
 * for the visible order fragment, nested in the edit screen, to show its lines. checkout, a
 * different helper from OrderDetailTest's, takes that fragment to the payment screen and waits for
 * its payment types. Backend order lines are read inside synchronized(backend.store).
 */
package com.talderia.simple_order.order

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderia.core.data.CustBean
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.sales.WriteOffTest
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
        // 2 apples sold at checkout take stock from 50 to 48.
        val (order, opened) = orders.checkout("苹果" to 2)
        val detail = Robolectric.buildActivity(SimpleOrderDetailActivity::class.java, opened).setup().get()
        waitUntil("the detail") { detail.orderDetail != null }
        assertEquals(48, orders.stock(backend, boss, "苹果"))

        val tab = edit(detail)
        // The single line's quantity goes from 2 to 5.
        rows(tab.requireView().findViewById(R.id.rv_list))[0].findViewById<EditText>(R.id.et_num).setText("5")
        val pay = checkout(tab)
        val ways = pay.findViewById<RecyclerView>(R.id.rv_list)
        tap(rows(ways)[0].findViewById<TextView>(R.id.tv_payN))
        // The payment is set to the new total: 5 × 5 = 25.
        rows(ways)[0].findViewById<EditText>(R.id.et_pay).setText("25")
        tap(pay.findViewById(R.id.btn_ok))

        // The lines are read inside synchronized(backend.store), so the read does not interleave
        // with code locking the same store.
        waitUntil("the edit saved") { synchronized(backend.store) { order.lines.single()["num"].asDouble == 5.0 } }
        assertEquals(BigDecimal("25.00"), order.realAmount)
        // Stock moves only by the difference: 48 − (5 − 2) = 45.
        assertEquals(45, orders.stock(backend, boss, "苹果"))
        // The shop still has one order: the edit replaced it rather than adding another.
        assertEquals(1, backend.orders.orders.values.count { it.tenantId == boss.tenantId })
    }

    /** A customer's order partly paid, edited to the same total (one 香蕉 swapped for a 苹果): checkout keeps what was paid. */
    @Test
    fun aPartlyPaidOrderEditedFromTheDetailKeepsWhatWasPaid() {
        val backend = TestBackend.start()
        val entry = SalesOrderTest()
        val boss = entry.openShop("13990000002", "修改二号店")
        listOf("苹果", "香蕉").forEach { entry.addGoods(it, "5", "50") }
        MyRetrofit.create.saveClient(CustBean(name = "老王", phone = "13990000012")).blockingFirst()
        val orderTab = entry.orderTab(Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get())
        // 2 apples and 2 bananas at 5 make 20, of which 12 is paid on credit.
        WriteOffTest().sellOnCredit(orderTab, "老王", "苹果" to 2, "香蕉" to 2, paid = "12")
        val order = backend.orders.orders.values.single { it.tenantId == boss.tenantId }
        val detail = Robolectric.buildActivity(SimpleOrderDetailActivity::class.java,
            Intent().putExtra("orderId", order.id).putExtra("personType", 1)).setup().get()
        waitUntil("the detail") { detail.orderDetail != null }

        val tab = edit(detail)
        val lines = tab.requireView().findViewById<RecyclerView>(R.id.rv_list)
        val line = { name: String -> rows(lines).single { it.findViewById<EditText>(R.id.et_code).text.endsWith(name) } }   // "1、苹果"
        // 3 apples and 1 banana are still 4 items at 5, the same total of 20.
        line("苹果").findViewById<EditText>(R.id.et_num).setText("3")
        line("香蕉").findViewById<EditText>(R.id.et_num).setText("1")
        val pay = checkout(tab)
        val ways = pay.findViewById<RecyclerView>(R.id.rv_list)
        // Checkout must prefill the 12 already paid before it is confirmed.
        waitUntil("what was paid at checkout") { rows(ways)[0].findViewById<EditText>(R.id.et_pay).text.toString() == "12" }
        tap(pay.findViewById(R.id.btn_ok))

        waitUntil("the edit saved") { synchronized(backend.store) { order.lines.map { it["goodsName"].asString to it["num"].asDouble } } == listOf("苹果" to 3.0, "香蕉" to 1.0) }
        // What was paid stays 12 after the edit.
        assertEquals(BigDecimal("12"), order.paidAmount.stripTrailingZeros())
        val customer = backend.partners.partners.values.single { it.tenantId == boss.tenantId }
        // The customer still owes 20 − 12 = 8, shown as a balance of −8.
        assertEquals(BigDecimal("-8"), backend.partners.balance(customer, 0).stripTrailingZeros())
    }

    /** 修改 from the detail's menu: the order on the edit screen, its lines shown */
    private fun edit(detail: SimpleOrderDetailActivity<*>): SimpleSaleOrderPlaceOrderFragment<*> {
        orders.menu(detail, "修改")
        val edit = next(SimpleOrderEditActivity::class.java).get()
        // The order fragment sits inside another fragment's child manager, so child fragments are
        // searched, and only a visible one is taken.
        val tab = waitFor("the order on the edit screen") {
            edit.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .firstOrNull { it is SimpleSaleOrderPlaceOrderFragment<*> && it.isVisible } as SimpleSaleOrderPlaceOrderFragment<*>?
        }
        // Waiting for the first line means the caller can edit rows as soon as it gets the
        // fragment back.
        waitUntil("its lines") { rows(tab.requireView().findViewById(R.id.rv_list)).isNotEmpty() }
        return tab
    }

    /** the edited order taken to checkout, its payment types shown */
    private fun checkout(tab: SimpleSaleOrderPlaceOrderFragment<*>): SimpleOrderPayCenterActivity<*> {
        tap(tab.requireView().findViewById(R.id.btn_ok))
        // peekNextStartedActivity leaves the intent queued, so next can build the payment screen
        // from it.
        waitUntil("checkout") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val pay = next(SimpleOrderPayCenterActivity::class.java).get()
        waitUntil("the payment types") { (pay.findViewById<RecyclerView>(R.id.rv_list).adapter?.itemCount ?: 0) > 0 }
        return pay
    }
}
