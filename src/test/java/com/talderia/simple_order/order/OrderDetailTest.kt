/*
 * These tests cover the order history and order detail screens: searching and filtering by date,
 * opening an order's detail, voiding and taking payment. Orders come from two paths. checkout
 * drives the real order tab and checkout screens through SalesOrderTest and returns the stored
 * order with the intent that opened its detail. save posts a sales order straight through the API.
 * openShop, checkout, menu and stock are public, and OrderEditTest uses them. menu taps a detail
 * action, directly or through the More popup, depending on whether tv_more is shown.
 */
package com.talderia.simple_order.order

import android.content.Intent
import android.view.View
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talderia.core.constants.Constants
import com.talderia.core.data.CustBean
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.OrderProductBean
import com.talderia.core.data.ProductBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.core.filter.MultiPickerView
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.my.itemNamed
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.testing.TestBackend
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import server.Orders
import server.Store
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate

/** Jobs 16 and 18: the order history (also opened from the order tab) finds orders made through the app, their detail shows
 *  them, and voids and takes payments. */
@RunWith(RobolectricTestRunner::class)
class OrderDetailTest {
    private val entry = SalesOrderTest()

    @Test
    fun theHistoryFindsAnOrderByWordAndDateAndItsRowOpensItsDetail() {
        val backend = TestBackend.start()
        val boss = openShop("13950000001", "详情一号店")
        // Only the stored order is kept; the detail intent is not used here.
        val (found) = checkout("苹果" to 2)
        save(boss, "香蕉", null, null)
        // The second apple order is moved to 09:00 the day before, so a today-only filter leaves
        // two orders: the checkout's apples and the bananas.
        save(boss, "苹果", null, null).gmtCreate = LocalDate.now().minusDays(1).toString() + " 09:00:00"
        val today = LocalDate.now().toString()
        // The saved date filter sets both ends to today, so the history opens already limited to
        // today.
        MultiPickerView.savePickerFilterDatetime(Constants.PICKER_FILTER_DATETIME_FOR_SALES_HISTORY_ORDER_LIST_KEY, today, today)

        val history = Robolectric.buildActivity(SimplePlaceOrderListActivity::class.java).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("today's orders listed") { (list.adapter as BaseQuickAdapter<*, *>).data.size == 2 }
        history.findViewById<EditText>(R.id.et_search).apply { requestFocus(); setText("苹果") }
        // The search runs only after typing pauses, so 700 ms of main-looper time is let pass
        // before waiting on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))   // the search waits for typing to stop
        // Of today's two orders, only the checkout's apples match.
        waitUntil("the search") { (list.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        // 批量操作 → 导出 with nothing ticked, then left: the word searched again finds the order still
        tap(history.findViewById(R.id.tv_right))
        tap(history.findViewById(R.id.tv_sales_batch_export))
        tap(history.findViewById(R.id.tv_order_export))
        // With nothing ticked, export shows this toast instead of exporting.
        assertEquals("请选择要导出的订单", ShadowToast.getTextOfLatestToast())
        tap(history.findViewById(R.id.tv_right))
        history.findViewById<EditText>(R.id.et_search).apply { requestFocus(); setText("苹果") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // The search again finds exactly the order from checkout, compared by its number.
        waitUntil("the search again") { (list.adapter as BaseQuickAdapter<*, *>).data.map { (it as SimpleOrderBean).orderNo } == listOf(found.no) }
        rows(list)[0].performClick()

        val detail = next(SimpleOrderDetailActivity::class.java).get()
        val lines = detail.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the detail's lines") { (lines.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() }
        // The detail's single line is the 2 apples sold at checkout.
        assertEquals(listOf("苹果" to 2.0), (lines.adapter as BaseQuickAdapter<*, *>).data.map { (it as ProductBean).goodsName to it.num?.toDouble() })
        assertEquals(found.no, detail.orderDetail?.orderNo)
    }

    @Test
    fun theHistoryOpenedFromTheOrderTabListsTheOrderJustMadeThereWithItsQuantity() {
        openShop("13950000004", "详情四号店")
        val (order) = checkout("苹果" to 3)
        val tab = entry.orderTab(Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get())
        val entryButton = tab.requireView().findViewById<View>(R.id.tv_order_list)
        // The history's entry button on the order tab must be visible before it is tapped.
        assertEquals(View.VISIBLE, entryButton.visibility)
        tap(entryButton)

        val list = next(SimplePlaceOrderListActivity::class.java).get().findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the order listed") { (list.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        val row = rows(list)[0]
        // The row's tv_time text ends with the order's number.
        assertTrue(row.findViewById<TextView>(R.id.tv_time).text.endsWith(order.no))
        // "销 3" shows the 3 apples sold on the order's row.
        assertEquals("销 3", row.findViewById<TextView>(R.id.tv_all_sale).text.toString())
    }

    @Test
    fun voidingAnOrderPutsItsGoodsBackInStockAndIsNotDoneTwice() {
        val backend = TestBackend.start()
        val boss = openShop("13950000002", "详情二号店")
        val (order, opened) = checkout("橙子" to 5)
        val detail = Robolectric.buildActivity(SimpleOrderDetailActivity::class.java, opened).setup().get()
        waitUntil("the detail") { detail.orderDetail != null }
        // 50 in stock minus the 5 oranges sold leaves 45.
        assertEquals(45, stock(backend, boss, "橙子"))

        menu(detail, "作废")
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        // order is the backend's stored record, so polling voided sees the change when the backend
        // makes it.
        waitUntil("the order voided") { order.voided }
        // Voiding returns the 5 oranges: 45 + 5 = 50.
        assertEquals(50, stock(backend, boss, "橙子"))
        waitUntil("the voided mark") { detail.findViewById<View>(R.id.iv_cancel).visibility == View.VISIBLE }

        // A second void, through the API, fails with "单据已作废" and leaves stock at 50, so goods
        // never go back twice.
        val again = runCatching { MyRetrofit.create.cancelOrderForSales(order.id).blockingFirst() }
        assertEquals("单据已作废", again.exceptionOrNull()?.message)
        assertEquals(50, stock(backend, boss, "橙子"))
    }

    @Test
    fun theCashierTakesWhatIsOwedOnACustomersOrder() {
        val backend = TestBackend.start()
        val boss = openShop("13950000003", "详情三号店")
        val customer = MyRetrofit.create.saveClient(CustBean(name = "老张", phone = "13950000013")).blockingFirst()
        // 4 斤 at 5 makes 20, with 4 paid, leaving the customer owing 16.
        val order = save(boss, "苹果", customer, "4")
        entry.orderTab(Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get())   // the start has loaded the functions
        // The customer's balance with the shop reads −16, the 20 − 4 still owed.
        assertEquals(BigDecimal("-16"), backend.partners.balance(backend.partners.find(boss.tenantId, customer.id), 0).stripTrailingZeros())

        val detail = Robolectric.buildActivity(SimpleOrderDetailActivity::class.java,
            Intent().putExtra("orderId", order.id).putExtra("personType", 1)).setup().get()
        waitUntil("the detail") { detail.orderDetail != null }
        menu(detail, "收银")
        val dialog = ShadowDialog.getLatestDialog()
        val ways = dialog.findViewById<RecyclerView>(R.id.rv_list)
        // More than one payment type is needed, since the second row is tapped.
        waitUntil("the payment types") { (ways.adapter?.itemCount ?: 0) > 1 }
        tap(rows(ways)[1].findViewById(R.id.tv_payN))
        tap(dialog.findViewById(R.id.tv_confirm))

        // compareTo ignores scale, so 20, 20.0 and 20.00 all match: 4 paid at saving + 16 taken
        // here.
        waitUntil("the payment taken") { order.paidAmount.compareTo(BigDecimal("20")) == 0 }
        // the backend records the payment on the customer's account after it on the order: awaited too
        waitUntil("the customer's balance settled") { backend.partners.balance(backend.partners.find(boss.tenantId, customer.id), 0).signum() == 0 }
        waitUntil("the detail reloaded") { detail.orderDetail?.paidAmount?.toDouble() == 20.0 }
    }

    /** A shop with its owner logged in and the goods its orders sell, 5 a 斤, 50 in stock. */
    fun openShop(phone: String, shop: String): Store.Employee {
        TestBackend.start()
        val boss = TestBackend.logInOwner(phone, shop).employee
        // Each of the three goods is added at 5 with 50 in stock.
        listOf("苹果", "香蕉", "橙子").forEach { entry.addGoods(it, "5", "50") }
        return boss
    }

    /** A sales order of the goods picked on the order tab and paid in full at checkout: the stored order and the detail checkout opened. */
    fun checkout(vararg counts: Pair<String, Int>): Pair<Orders.Order, Intent> {
        val backend = TestBackend.start()
        // Order ids before checkout are kept, so the new order is found by exclusion.
        val before = backend.orders.orders.keys.toSet()
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = entry.orderTab(main.get())
        entry.pick(tab, *counts)
        entry.checkOut(tab)
        // Checkout finishes by starting the detail; that intent is taken from the queue and
        // returned to the caller.
        val opened = waitFor("the detail opened") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(SimpleOrderDetailActivity::class.java.name, opened.component?.className)
        // Held orders are skipped, so exactly one new non-held order must exist, or single throws.
        return backend.orders.orders.values.single { it.id !in before && !it.held } to opened
    }

    /** A sales order of 4 斤 of the goods at 5, saved as checkout saves it, for the customer with what was paid. */
    private fun save(boss: Store.Employee, goods: String, customer: CustBean?, paid: String?): Orders.Order {
        val good = TestBackend.start().goods.goods.values.single { it.tenantId == boss.tenantId && it.name == goods }
        // One line, 4 斤 at a unit price of 5, on the goods' first SKU.
        val line = OrderProductBean(goodsId = good.id, skuId = good.skus[0].id, goodsName = goods, num = "4", unitName = "斤", unitPrice = "5")
        val way = MyRetrofit.create.getStorePayType().blockingFirst()[0]
        // A charge is sent only when paid is non-null, using the store's first payment type; with
        // null the order is saved without any payment.
        val id = MyRetrofit.create.orderSaveForSales("/simple/order/add", SimpleOrderRequestBean(orderDetailList = arrayListOf(line),
            customerId = customer?.id, customerName = customer?.name,
            orderChargeDetailList = paid?.let { arrayListOf(OrderChargeItem(it, way.settleWayId, way.settleWayName)) }), null).blockingFirst().data!!.id
        // The backend's stored record is returned, so a caller that sets gmtCreate changes what
        // the history lists.
        return TestBackend.start().orders.orders.getValue(id)
    }

    /** Taps [action] among the detail's actions, in its More menu when it gathers them. */
    fun menu(detail: SimpleOrderDetailActivity<*>, action: String) {
        val more = detail.findViewById<View>(R.id.tv_more)
        // With tv_more hidden, the action has its own button, and it must be visible.
        if (more.visibility != View.VISIBLE) {
            // 作废 and 修改 map to their own buttons; any other action falls to the cashier button.
            val button = detail.findViewById<View>(when (action) { "作废" -> R.id.tv_cancel; "修改" -> R.id.tv_edit; else -> R.id.tv_cashier })
            assertEquals("$action shown", View.VISIBLE, button.visibility)
            return tap(button)
        }
        tap(more)
        // The More menu is a popup window; the action is found by name in its list.
        val popup = waitFor("the menu") { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow }
        tap(itemNamed(popup.contentView.findViewById(R.id.rv_list), action))
    }

    /**
     * Reads the stock of the goods' first SKU, for the single goods of that name in this shop.
     */
    fun stock(backend: BackendServer, boss: Store.Employee, name: String) =
        backend.goods.goods.values.single { it.tenantId == boss.tenantId && it.name == name }.skus[0].stock.toInt()
}
