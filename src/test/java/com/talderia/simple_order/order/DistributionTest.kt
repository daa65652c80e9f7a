package com.talderia.simple_order.order

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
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

/** Job 17: in the shop's distribution mode a sales order waits as a delivery order (配货单) and takes its goods from stock when it goes out. */
@RunWith(RobolectricTestRunner::class)
class DistributionTest {

    @Test
    fun aDeliveryOrderGoesOutFromItsDetailAndTakesItsGoodsFromStock() {
        val backend = TestBackend.start()
        val orders = SalesOrderTest()
        val boss = orders.openShop("13960000002", "配货一号店")
        backend.store.tenants[boss.tenantId]!!.rules["simple_distribution_mode"]!!.svalue = "1"
        orders.addGoods("梨", "3", "10")
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        waitUntil("the shop's distribution mode") { MpsUtils.hasConfigCheck("simple_distribution_mode") }
        val tab = orders.orderTab(main)
        orders.pick(tab, "梨" to 4)
        tap(tab.requireView().findViewById(R.id.btn_ok))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil("checkout") { app.peekNextStartedActivity() != null }
        val checkout = next(SimpleOrderPayCenterActivity::class.java).get()
        val payTypes = checkout.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the payment types") { (payTypes.adapter?.itemCount ?: 0) > 0 }
        tap(rows(payTypes)[0].findViewById<TextView>(R.id.tv_payN))
        tap(checkout.findViewById(R.id.btn_ok))
        waitFor("the stored order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId && !it.held } }
        val pear = backend.goods.goods.values.single { it.tenantId == boss.tenantId }.skus[0]
        assertEquals(10, pear.stock.toInt())
        waitUntil("checkout closed") { checkout.isFinishing }
        while (app.nextStartedActivity != null) Unit

        val history = Robolectric.buildActivity(SimplePlaceOrderListActivity::class.java).setup().get()
        val deliveries = waitFor("the delivery order listed") {
            history.supportFragmentManager.fragments.filterIsInstance<SimpleDistributionListFragment>().firstOrNull()
                ?.view?.findViewById<RecyclerView>(R.id.rv_list)?.takeIf { (it.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        }
        rows(deliveries)[0].performClick()
        val detail = next(SimpleDistributionDetailActivity::class.java).get()
        waitUntil("its goods and footer") { (detail.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<*, *>).data.size == 2 }
        tap(detail.findViewById(R.id.btn_ok))
        waitUntil("gone out") { detail.findViewById<View>(R.id.btn_ok).visibility == View.GONE }
        assertEquals(6, pear.stock.toInt())
    }
}
