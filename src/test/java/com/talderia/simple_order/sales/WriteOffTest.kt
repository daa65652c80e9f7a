/*
 * Sets up a shop, goods and a customer through SalesOrderTest's steps and the app's API, then
 * sells to the customer twice on credit from the order tab. It then settles both orders through
 * the customer's page, the order choice screen and the write-off editor. The results are checked
 * on both sides: the screens' text, the backend's partner balance, the orders still open for
 * write-off and the order history. sellOnCredit is the shared sale step and can also take a part
 * payment. It drains every recorded activity start before returning, so that the next screen
 * fetched by next is the one the following tap opens.
 */
package com.talderia.simple_order.sales

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talderia.core.data.CustBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.come_and_go.SimpleComeAndGoDetailActivity
import com.talderia.simple_order.come_and_go.SimpleComeAndGoListChildFragment
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.order.SalesOrderTest
import com.talderia.simple_order.order.SimpleOrderPayCenterActivity
import com.talderia.simple_order.order.SimplePlaceOrderListActivity
import com.talderia.simple_order.order.SimpleSaleOrderPlaceOrderFragment
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.keepTab
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

/** Job 21: a write-off (核销) of a customer's unpaid sales orders, from the customer's page, settles them. */
@RunWith(RobolectricTestRunner::class)
class WriteOffTest {

    /**
     * SalesOrderTest is used here as a helper object for its shop, goods and order-tab steps, not
     * run as a test.
     */
    private val orders = SalesOrderTest()

    @Test
    fun aWriteOffOfTwoUnpaidSalesOrdersSettlesThemAndClearsTheCustomersDebt() {
        val backend = TestBackend.start()
        val boss = orders.openShop("13960000001", "核销一号店")
        orders.addGoods("苹果", "5", "100")
        MyRetrofit.create.saveClient(CustBean(name = "赵六", phone = "13960000101")).blockingFirst()
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        val tab = orders.orderTab(main)
        sellOnCredit(tab, "赵六", "苹果" to 2)
        sellOnCredit(tab, "赵六", "苹果" to 3)
        val customer = backend.partners.partners.values.single { it.tenantId == boss.tenantId }
        // The debt is 2 + 3 apples at 5, with nothing paid, so the balance is -25. compareTo is
        // used instead of equals so that a different scale, such as -25.00, still matches.
        assertEquals(0, BigDecimal("-25").compareTo(backend.partners.balance(customer, 0)))

        // The block yields the customer list only when the visible customer child fragment
        // (personType 1) shows its single row. keepTab re-taps the tab on each round in case the
        // main screen switched back to the order tab.
        val customers = waitFor("the customer list") {
            keepTab(main.findViewById(R.id.rb_performance))
            main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<SimpleComeAndGoListChildFragment>().firstOrNull { it.personType == 1 && it.isVisible }
                ?.requireView()?.findViewById<RecyclerView>(R.id.rv_list)?.takeIf { (it.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        }
        rows(customers)[0].performClick()
        val page = next(SimpleComeAndGoDetailActivity::class.java).get()
        // The customer's page shows the debt as a positive 25.
        waitUntil("the customer's debt") { page.findViewById<TextView>(R.id.tv_balance).text == "25" }
        tap(page.findViewById(R.id.tv_hx))

        val choose = next(HxOrderActivity::class.java).get()
        val unsettled = choose.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the two unpaid orders") { (unsettled.adapter as BaseQuickAdapter<*, *>).data.size == 2 }
        // Ticking the select box takes both orders, so the button's total reads 10 + 15 = 25.
        tap(choose.findViewById(R.id.cb_select))
        assertTrue(choose.findViewById<Button>(R.id.btn_ok).text.startsWith("还款 ¥25"))
        tap(choose.findViewById(R.id.btn_ok))
        val editor = next(CustomerHxActivity::class.java).get()
        assertEquals(2, (editor.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<*, *>).data.size)
        // Waits until the payment-type label holds more than its fixed prefix, so that a
        // settlement method is filled in before confirming.
        waitUntil("the payment type") { editor.findViewById<TextView>(R.id.tv_pay_type).text.length > "结算方式：".length }
        tap(editor.findViewById(R.id.btn_ok))
        waitUntil("the write-off saved") { editor.isFinishing }

        // When the editor finishes, the customer's page reloads its balance from the backend.
        waitUntil("the customer's page reloaded") { page.findViewById<TextView>(R.id.tv_balance).text == "0" }
        assertEquals(0, backend.partners.balance(customer, 0).signum())
        // The backend has no order of this customer left open for write-off. A null list or an
        // empty list both pass.
        val left = MyRetrofit.create.getOrderHxListForSales(mapOf("customerId" to customer.id)).blockingFirst().list
        assertTrue(left.isNullOrEmpty())
        // the order history shows both orders paid in full and settled
        val history = Robolectric.buildActivity(SimplePlaceOrderListActivity::class.java).setup().get()
        val listed = history.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<*, *>
        // Three entries are listed: the two sales and the write-off record itself, which has
        // orderType 3 and is filtered out below.
        waitUntil("the orders and the write-off listed") { listed.data.size == 3 }
        // Each sale is now paid in full with settleStatus 2. The 15 order is listed before the 10
        // one, which is the later sale first.
        assertEquals(listOf("15" to 2, "10" to 2), listed.data.map { it as SimpleOrderBean }.filter { it.orderType != 3 }
            .map { MpsUtils.changeValue(it.paidAmount) to it.settleStatus })
    }

    /** A sales order of [goods] to the customer found by [name] on the order tab, [paid] of it (nothing unless given) paid at checkout. */
    fun sellOnCredit(tab: SimpleSaleOrderPlaceOrderFragment<*>, name: String, vararg goods: Pair<String, Int>, paid: String? = null) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (tab.orderDetail.customerName != name) {
            val field = tab.requireView().findViewById<EditText>(R.id.et_customer)
            field.requestFocus()
            // Typing into the focused field brings up a popup of matches. The wait takes its list
            // once the popup is showing and the list has rows.
            field.setText(name)
            val found = waitFor("the customer found") {
                app.latestPopupWindow?.takeIf { it.isShowing }?.contentView?.findViewById<RecyclerView>(R.id.rv_list)
                    ?.takeIf { (it.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() }
            }
            rows(found)[0].performClick()
            waitUntil("the customer on the order") { tab.orderDetail.customerName == name }
        }
        val saved = TestBackend.start().orders.orders.size
        orders.pick(tab, *goods)
        tap(tab.requireView().findViewById(R.id.btn_ok))
        // The tap only records the checkout start. next then builds that activity.
        waitUntil("checkout") { app.peekNextStartedActivity() != null }
        val checkout = next(SimpleOrderPayCenterActivity::class.java).get()
        // With paid left null nothing is typed into the first payment row, so the order is saved
        // wholly on credit.
        if (paid != null) {
            val ways = checkout.findViewById<RecyclerView>(R.id.rv_list)
            waitUntil("the payment types") { (ways.adapter?.itemCount ?: 0) > 0 }
            rows(ways)[0].findViewById<EditText>(R.id.et_pay).setText(paid)
        }
        tap(checkout.findViewById(R.id.btn_ok))
        waitUntil("the order saved") { TestBackend.start().orders.orders.size == saved + 1 }
        // After the save the tab is emptied, meaning no order line with a goods name is left.
        waitUntil("the tab emptied") { checkout.isFinishing && tab.orderDetail.orderDetailList.orEmpty().none { !it.goodsName.isNullOrEmpty() } }
        // Drains every remaining recorded activity start, so a later call to next sees only new
        // ones.
        while (app.nextStartedActivity != null) Unit
    }
}
