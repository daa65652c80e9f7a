/*
 * These tests cover the shop's distribution mode, where a sales order can wait as a delivery order
 * before its goods leave stock. Each test makes a fresh shop through shopInDistributionMode, which
 * turns the mode on directly in the backend store and stocks pears, and then sells through sell,
 * which drives the order tab and checkout. Once orders exist, the tests open the order history's
 * SimpleDistributionListFragment. They go either to one order's detail through deliveryDetail or
 * to the batch menu through tickBothFor. Every assertion reads backend state: the pear SKU's
 * stock, the print boxes' jobs or the export tasks, plus the list's own rows.
 */
package com.talderia.simple_order.order

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.export.ExportPreviewActivity
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.print.bindBox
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
import server.Store
import java.time.Duration

/**
 * Job 17: in the shop's distribution mode a sales order waits as a delivery order (配货单) and takes its goods from stock when
 * it goes out; delivery orders are batch-printed from their list.
 */
@RunWith(RobolectricTestRunner::class)
class DistributionTest {

    @Test
    fun aDeliveryOrderGoesOutFromItsDetailAndTakesItsGoodsFromStock() {
        // The shop starts with 10 pears.
        val (boss, tab) = shopInDistributionMode("13960000002", "配货一号店", "10")
        // With goOutNow false the order waits as a delivery order, so stock stays at 10 until it
        // goes out.
        sell(tab, 4, goOutNow = false)
        val pear = backend.goods.goods.values.single { it.tenantId == boss.tenantId }.skus[0]
        assertEquals(10, pear.stock.toInt())

        val detail = deliveryDetail()
        tap(detail.findViewById(R.id.btn_ok))
        // btn_ok hidden on the detail marks the order as gone out; only then is stock read.
        waitUntil("gone out") { detail.findViewById<View>(R.id.btn_ok).visibility == View.GONE }
        // 10 in stock minus the 4 pears of the delivery order leaves 6.
        assertEquals(6, pear.stock.toInt())
    }

    /** A delivery order short of stock stays as it was; the goods it lacks are put on a purchase order on the order tab. */
    @Test
    fun aDeliveryOrderShortOfStockStaysAndWhatItLacksGoesOnAPurchaseOrder() {
        // 5 pears: 4 wait on a delivery order, then 3 go out at checkout, leaving 5 − 3 = 2.
        val (boss, tab) = shopInDistributionMode("13960000003", "配货二号店", "5")
        sell(tab, 4, goOutNow = false)
        sell(tab, 3, goOutNow = true)
        val pear = backend.goods.goods.values.single { it.tenantId == boss.tenantId }.skus[0]
        assertEquals(2, pear.stock.toInt())

        val detail = deliveryDetail()
        tap(detail.findViewById(R.id.btn_ok))
        // The shortage is shown as a dialog with its own btn_ok; this wait returns only while that
        // dialog is showing.
        waitUntil("the shortage") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.btn_ok) != null }
        // The 4 pears needed exceed the 2 in stock, so nothing is taken and stock stays at 2.
        assertEquals(2, pear.stock.toInt())
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        // The purchase order is looked for in the child fragments of every fragment on the main
        // screen, picking the one whose lines include 梨.
        val purchase = waitFor("the purchase order on the order tab") {
            tab.requireActivity().supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<SimpleSaleOrderPurchaseFragment<*>>().firstOrNull { it.orderDetail.orderDetailList.orEmpty().any { l -> l.goodsName == "梨" } }
        }
        // Lines without a goods name are dropped; the one left is the shortfall, 4 needed − 2 in
        // stock = 2 pears.
        assertEquals(listOf("梨" to 2.0), purchase.orderDetail.orderDetailList.orEmpty().filter { !it.goodsName.isNullOrEmpty() }.map { it.goodsName to it.num?.toDouble() })
    }

    /**
     * In the shop's custom cloud-box mode (宽票), its delivery orders ticked on the distribution list (批量操作 → 打印) print
     * on the box chosen of the shop's two: each its own lines, counted as printed (picking begun).
     */
    @Test
    fun deliveryOrdersTickedOnTheListPrintOnTheBoxChosen() {
        val (boss, tab) = shopInDistributionMode("13960000004", "配货三号店", "10", customBoxes = true)
        sell(tab, 2, goOutNow = false)
        sell(tab, 3, goOutNow = false)
        // Two boxes are bound for 配货单, so the print dialog offers a choice of 2.
        bindBox("WSY003", "配货单")
        bindBox("WSY004", "配货单")

        val listed = tickBothFor(R.id.tv_menu_batch_print)
        // The dialog's box list counts only once it has both rows, so the tap below has a second
        // row to hit.
        val boxes = waitFor("the boxes to choose from") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<RecyclerView>(R.id.rv_list)?.takeIf { it.adapter?.itemCount == 2 }
        }
        // The second of the two rows is chosen; the jobs below are all expected on WSY004.
        tap(rows(boxes)[1].findViewById(R.id.cl_view))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_next))
        // Each order counts as printed once, deliveryPrintTimes 1, and its outboundStatus becomes
        // "2", the test's mark for picking begun.
        waitUntil("both printed and picking") { listed().size == 2 && listed().all { it.deliveryPrintTimes == 1 && it.outboundStatus == "2" } }
        val jobs = backend.printing.boxJobs.filter { it["tenantId"].asString == boss.tenantId }
        assertEquals(listOf("WSY004", "WSY004"), jobs.map { it["box"].asString })
        // Each job's ids is a JSON array of one order id, so the two jobs match the two orders one
        // for one, in either order.
        assertEquals(listed().map { "[\"${it.id}\"]" }.toSet(), jobs.map { it["ids"].toString() }.toSet())
        // Each order's own line appears in some job: "梨 2" from the first sale and "梨 3" from the
        // second.
        listOf("梨 2", "梨 3").forEach { line -> assertTrue(jobs.toString(), jobs.any { it["content"].asString.contains(line) }) }
    }

    /** Each delivery order's row: its 打印 prints that order alone on the shop's box (a job and a count each, picking begun), its
     *  长图分享 opens that order's long-image preview. */
    @Test
    fun eachDeliveryRowPrintsAndPreviewsItsOwnOrder() {
        val (boss, tab) = shopInDistributionMode("13960000006", "配货五号店", "10", customBoxes = true)
        sell(tab, 2, goOutNow = false)
        sell(tab, 3, goOutNow = false)
        bindBox("WSY006", "配货单")
        // The started-activity queue is drained so that the preview intent below is the next one
        // read, not one left over from the sales.
        while (app.nextStartedActivity != null) Unit
        val history = Robolectric.buildActivity(SimplePlaceOrderListActivity::class.java).setup().get()
        val deliveries = history.supportFragmentManager.fragments.filterIsInstance<SimpleDistributionListFragment>().single().requireView()
            .findViewById<RecyclerView>(R.id.rv_list)
        val listed = { (deliveries.adapter as BaseQuickAdapter<*, *>).data.filterIsInstance<SimpleDistributionBean>() }
        waitUntil("the delivery orders listed") { listed().size == 2 }
        // The pager is moved to page 1 once the list is filled; the row taps below follow it.
        history.findViewById<ViewPager>(R.id.vp_content).currentItem = 1
        listed().forEachIndexed { i, delivery ->
            tap(rows(deliveries)[i].findViewById(R.id.tv_print))
            // Only the tapped order's count and status are awaited, so each row's tap is checked
            // on its own.
            waitUntil("its print counted") { listed().single { it.id == delivery.id }.let { it.deliveryPrintTimes == 1 && it.outboundStatus == "2" } }
            tap(rows(deliveries)[i].findViewById(R.id.tv_large_image_share))
            val preview = waitFor("its preview") { app.nextStartedActivity }
            assertEquals(PrintPreviewActivity::class.java.name, preview.component?.className)
            // The preview URL names the order's simpleOrderId under /ticket/, which ties each
            // preview to its own row.
            assertTrue(preview.getStringExtra("previewUrl")!!.contains("/ticket/${delivery.simpleOrderId}?"))
        }
        val jobs = backend.printing.boxJobs.filter { it["tenantId"].asString == boss.tenantId }
        // Unlike the batch test, this compares as lists, so the jobs must come in the same order
        // as the rows were tapped, one per row.
        assertEquals(listed().map { "[\"${it.id}\"]" }, jobs.map { it["ids"].toString() })
    }

    /** 批量配货: the delivery orders ticked on the list are exported together (配货单 export, by detail) and previewed. */
    @Test
    fun deliveryOrdersTickedForPickingAreExportedTogether() {
        val (boss, tab) = shopInDistributionMode("13960000005", "配货四号店", "10")
        sell(tab, 2, goOutNow = false)
        sell(tab, 3, goOutNow = false)
        tickBothFor(R.id.tv_batch_distribution)
        // Export by detail is chosen, then confirmed.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_export_detail))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm))
        // A task for this tenant counts as made once its status is no longer 0.
        val task = waitFor("the export made") { backend.exports.tasks.values.firstOrNull { it.tenantId == boss.tenantId && it.status != 0 } }
        // The task is expected with exportType 56 and status 1.
        assertEquals(listOf(56, 1), listOf(task.exportType, task.status))
        // The export's HTML must contain each of the shop's order numbers, so both ticked orders
        // are exported together.
        backend.orders.orders.values.filter { it.tenantId == boss.tenantId }.forEach { assertTrue(task.html, task.html.contains(it.no)) }
        waitUntil("the preview opened") {
            // Each poll lets 100 ms of main-looper time pass, so posts delayed on the main thread
            // get to run before the next started activity is peeked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            app.peekNextStartedActivity()?.component?.className == ExportPreviewActivity::class.java.name
        }
    }

    /**
     * JUnit makes a new instance for each test, so this field is set up again for every test.
     */
    private val backend = TestBackend.start()
    /**
     * The SalesOrderTest instance lends its helpers: openShop, addGoods, pick and orderTab.
     */
    private val orders = SalesOrderTest()
    /**
     * A getter, so each use reads the current application's shadow.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** a new shop in distribution mode with pears in stock, its main screen's order tab */
    private fun shopInDistributionMode(phone: String, shop: String, stock: String, customBoxes: Boolean = false): Pair<Store.Employee, SimpleSaleOrderPlaceOrderFragment<*>> {
        val boss = orders.openShop(phone, shop)
        // The mode is switched on in the backend's stored rules, before the main screen is built,
        // so the app's config load sees it.
        backend.store.tenants[boss.tenantId]!!.rules["simple_distribution_mode"]!!.svalue = "1"
        // With customBoxes the tenant setting keyed "9" is set to "1"; the cloud-box tests turn it
        // on.
        if (customBoxes) backend.store.tenants[boss.tenantId]!!.settings["9"] = "1"
        orders.addGoods("梨", "3", stock)
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        // The wait holds until the app's own config check reports the mode, so the order tab is
        // used only after that.
        waitUntil("the shop's distribution mode") { MpsUtils.hasConfigCheck("simple_distribution_mode") }
        return boss to orders.orderTab(main)
    }

    /** pears sold and paid on the order tab, going out at once when checkout's switch is turned on */
    private fun sell(tab: SimpleSaleOrderPlaceOrderFragment<*>, count: Int, goOutNow: Boolean) {
        // The order count is taken before the sale, so the save below is recognised as exactly one
        // new order.
        val saved = backend.orders.orders.size
        orders.pick(tab, "梨" to count)
        tap(tab.requireView().findViewById(R.id.btn_ok))
        // peekNextStartedActivity leaves the intent queued, so next can still read it to build
        // checkout.
        waitUntil("checkout") { app.peekNextStartedActivity() != null }
        val checkout = next(SimpleOrderPayCenterActivity::class.java).get()
        val payTypes = checkout.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the payment types") { (payTypes.adapter?.itemCount ?: 0) > 0 }
        // The first payment type is chosen.
        tap(rows(payTypes)[0].findViewById<TextView>(R.id.tv_payN))
        // The go-out switch is tapped only for goOutNow; otherwise the order waits as a delivery
        // order.
        if (goOutNow) tap(checkout.findViewById(R.id.iv_need_warehouse_out))
        tap(checkout.findViewById(R.id.btn_ok))
        waitUntil("the order saved") { backend.orders.orders.size == saved + 1 }
        // Checkout finishing and the tab holding no named lines means the next sale starts on an
        // empty tab.
        waitUntil("the tab emptied") { checkout.isFinishing && tab.orderDetail.orderDetailList.orEmpty().none { !it.goodsName.isNullOrEmpty() } }
        // Drained so that later reads of the started-activity queue see only what comes after this
        // sale.
        while (app.nextStartedActivity != null) Unit
    }

    /** the order history's two delivery orders, both ticked on their list for the batch menu's [item] and confirmed; their rows */
    private fun tickBothFor(item: Int): () -> List<SimpleDistributionBean> {
        val history = Robolectric.buildActivity(SimplePlaceOrderListActivity::class.java).setup().get()
        val list = history.supportFragmentManager.fragments.filterIsInstance<SimpleDistributionListFragment>().single()
        val deliveries = list.requireView().findViewById<RecyclerView>(R.id.rv_list)
        val listed = { (deliveries.adapter as BaseQuickAdapter<*, *>).data.filterIsInstance<SimpleDistributionBean>() }
        // Both delivery orders must be listed before ticking, or select-all would tick fewer.
        waitUntil("the delivery orders listed") { listed().size == 2 }
        history.findViewById<ViewPager>(R.id.vp_content).currentItem = 1
        // tv_right opens the batch menu; then the chosen item, select-all and confirm are tapped
        // in turn.
        tap(history.findViewById(R.id.tv_right))
        tap(history.findViewById(item))
        tap(list.requireView().findViewById(R.id.ll_all_checked))
        tap(list.requireView().findViewById(R.id.tv_operate_confirm))
        // A lambda is returned, not a list, so every later call reads the adapter's data as it is
        // refreshed.
        return listed
    }

    /** the order history's delivery orders, the oldest opened */
    private fun deliveryDetail(): SimpleDistributionDetailActivity {
        val history = Robolectric.buildActivity(SimplePlaceOrderListActivity::class.java).setup().get()
        // The wait ends only once the fragment has a view and its adapter holds data, so the row
        // clicked below exists.
        val deliveries = waitFor("the delivery orders listed") {
            history.supportFragmentManager.fragments.filterIsInstance<SimpleDistributionListFragment>().firstOrNull()
                ?.view?.findViewById<RecyclerView>(R.id.rv_list)?.takeIf { (it.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() }
        }
        // The last row is clicked, taken as the oldest delivery order.
        rows(deliveries)[(deliveries.adapter as BaseQuickAdapter<*, *>).data.size - 1].performClick()
        val detail = next(SimpleDistributionDetailActivity::class.java).get()
        // The detail's adapter holds 2 items, the pear line and a footer, before the detail is
        // returned.
        waitUntil("its goods and footer") { (detail.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<*, *>).data.size == 2 }
        return detail
    }
}
