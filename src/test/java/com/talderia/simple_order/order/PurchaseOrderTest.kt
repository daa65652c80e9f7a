/*
 * Runs one purchase order through the app, end to end, against an in-process test backend. It
 * borrows the shop, goods, picker and held-order helpers of SalesOrderTest. The order tab is
 * switched to purchase mode, two goods and a supplier are picked, and the order is held and taken
 * back. It is then paid in part, which lets the test check the stored order, the stock and the
 * supplier's balance. Last, the order is reopened from its detail screen through 修改, one count is
 * raised, and the test checks that the same stored order and the stock follow the edit.
 */
package com.talderia.simple_order.order

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.talderia.core.constants.Constants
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

/**
 * Job 12 (and 13 on the purchase side): a purchase order made in the order tab's purchase mode, held and taken back, raises
 * its goods' stock once paid; what is left unpaid is owed to the supplier.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseOrderTest {
    /**
     * Used only as a holder of helpers; none of its own tests runs through this field.
     */
    private val sales = SalesOrderTest()

    @Test
    fun aPurchaseHeldResumedAndPartlyPaidRaisesStockAndWhatIsOwedToTheSupplier() {
        val backend = TestBackend.start()
        val boss = sales.openShop("13940000001", "进一号店")
        // The cost prices 5 and 4 are what the purchase page prices lines at, and 大米's opening
        // stock of 0 lets its rise be read straight off.
        sales.addGoods("面粉", "8", "10", cost = "5")
        sales.addGoods("大米", "6", "0", cost = "4")
        // The supplier is stored through the API before the main screen starts, so the supplier
        // search on the purchase page can find it.
        MyRetrofit.create.addSupplierData(mapOf("name" to "粮油批发", "phone" to "13940000101")).blockingFirst()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        // the main screen's answers on the user's permissions set up the order tab's sales and purchase pages again
        waitUntil("the main screen's start") { Constants.rolePermissionData.isNotEmpty() && Constants.systemConfigMap.isNotEmpty() }
        // tv_switch turns the order tab to purchase mode, which the test checks as the view pager
        // moving to page 1.
        tap(sales.orderTab(main.get()).requireView().findViewById(R.id.tv_switch))
        waitUntil("the purchase page") { main.get().findViewById<ViewPager>(R.id.vp_content).currentItem == 1 }
        // single() fails the test unless exactly one purchase fragment sits among the child
        // fragments.
        val tab = main.get().supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<SimpleSaleOrderPurchaseFragment<*>>().single()
        tap(tab.requireView().findViewById(R.id.ll_add))
        sales.pickInPicker("面粉" to 4, "大米" to 3)
        waitUntil("the lines on the order") { lines(tab) == setOf("面粉" to 4.0, "大米" to 3.0) }
        // The total is read from the bar that holds tv_purchase_num, so it is the purchase page's
        // own total.
        val bottom = tab.requireView().findViewById<View>(R.id.tv_purchase_num).parent as View
        // 32 = 4×5 + 3×4 at cost prices; the sale prices would give 4×8 + 3×6 = 50.
        assertEquals("32", bottom.findViewById<TextView>(R.id.tv_total_amount).text.toString())
        // The field is focused before the text is set; the matches then show in a popup window,
        // found through the application shadow's latest popup.
        tab.requireView().findViewById<EditText>(R.id.et_supplier).apply { requestFocus(); setText("粮油") }
        val suppliers = waitFor("the suppliers found") {
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }?.contentView?.findViewById<RecyclerView>(R.id.rv_list)
        }
        tap(itemNamed(suppliers, "粮油批发"))
        waitUntil("the supplier chosen") { tab.orderDetail.supplier == "粮油批发" }

        // tv_save holds the order, and the stored copy is told apart from the final order by its
        // held flag.
        tap(tab.requireView().findViewById(R.id.tv_save))
        val held = waitFor("the held order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId && it.held } }
        waitUntil("the page emptied") { lines(tab).isEmpty() }
        // tv_count opens the held-order list that takeBackHeld expects as the next started
        // activity.
        tap(tab.requireView().findViewById(R.id.tv_count))
        sales.takeBackHeld(main)
        waitUntil("the held order back on the page") { lines(tab) == setOf("面粉" to 4.0, "大米" to 3.0) && tab.orderDetail.supplier == "粮油批发" }

        tap(tab.requireView().findViewById(R.id.tv_cashier))
        waitUntil("checkout") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val checkout = next(SimpleOrderPayCenterActivity::class.java).get()
        val payTypes = checkout.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the payment types") { (payTypes.adapter?.itemCount ?: 0) > 0 }
        // Only 5 of the 32 is paid, so 27 is left owing to the supplier.
        rows(payTypes)[0].findViewById<EditText>(R.id.et_pay).setText("5")
        tap(checkout.findViewById(R.id.btn_ok))

        val order = waitFor("the stored order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId && !it.held } }
        assertEquals(2, order.kind)
        assertEquals(setOf("面粉" to 4.0, "大米" to 3.0), order.lines.map { it["goodsName"].asString to it["num"].asDouble }.toSet())
        assertEquals(BigDecimal("32.00"), order.realAmount)
        // Paying the taken-back order removes the held order it came from.
        assertEquals(false, backend.orders.orders.containsKey(held.id))
        // Stock rises by the counts bought: 面粉 10 + 4 = 14 and 大米 0 + 3 = 3.
        assertEquals(mapOf("面粉" to 14, "大米" to 3), backend.goods.goods.values.filter { it.tenantId == boss.tenantId }.associate { it.name to it.skus[0].stock.toInt() })
        val supplier = backend.partners.partners.values.single { it.tenantId == boss.tenantId && it.name == "粮油批发" }
        // The balance is -27 = 5 paid − 32 due; the sign shows the shop owes the supplier.
        assertEquals(BigDecimal("-27"), backend.partners.balance(supplier, 0).stripTrailingZeros())

        // 修改 from its detail (as the purchase history opens it): the order on the edit page, 面粉 made 5, paid as before
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        val detail = Robolectric.buildActivity(SimpleOrderDetailActivity::class.java,
            Intent().putExtra("orderId", order.id).putExtra("personType", 2)).setup().get()
        waitUntil("the detail") { detail.orderDetail != null }
        OrderDetailTest().menu(detail, "修改")
        val edit = next(SimpleOrderEditActivity::class.java).get()
        // The fragment is chosen by its loaded lines and supplier, so the wait also covers the
        // order being loaded into the edit page.
        val page = waitFor("the order on the edit page") {
            edit.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<SimpleSaleOrderPurchaseFragment<*>>()
                .firstOrNull { lines(it) == setOf("面粉" to 4.0, "大米" to 3.0) && it.orderDetail.supplier == "粮油批发" }
        }
        // The 面粉 row is found by its code field ending with the goods name.
        rows(page.requireView().findViewById(R.id.rv_list)).first { it.findViewById<EditText>(R.id.et_code).text.endsWith("面粉") }
            .findViewById<EditText>(R.id.et_num).setText("5")
        tap(page.requireView().findViewById(R.id.tv_cashier))
        waitUntil("checkout") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        // No amount is typed at this checkout.
        tap(next(SimpleOrderPayCenterActivity::class.java).get().findViewById(R.id.btn_ok))
        // The test waits on the same order object it already holds, so the edit updates the stored
        // entry in place; 37 = 5×5 + 3×4.
        waitUntil("the order edited") { order.realAmount.compareTo(BigDecimal("37")) == 0 }
        assertEquals(setOf("面粉" to 5.0, "大米" to 3.0), order.lines.map { it["goodsName"].asString to it["num"].asDouble }.toSet())
        // The edit leaves exactly one order for the shop and adds no second one.
        assertEquals(listOf(order), backend.orders.orders.values.filter { it.tenantId == boss.tenantId })
        // 15 = 10 + 5: the edit replaces the earlier +4 for 面粉 and does not add 5 on top of 14; 大米
        // stays at 3.
        assertEquals(mapOf("面粉" to 15, "大米" to 3), backend.goods.goods.values.filter { it.tenantId == boss.tenantId }.associate { it.name to it.skus[0].stock.toInt() })
    }

    /**
     * Lines with no goods name are skipped and counts become Doubles. A set is returned, so the
     * order of lines doesn't matter.
     */
    private fun lines(tab: SimpleSaleOrderPurchaseFragment<*>) =
        tab.orderDetail.orderDetailList.orEmpty().filter { !it.goodsName.isNullOrEmpty() }.map { it.goodsName to it.num?.toDouble() }.toSet()
}
