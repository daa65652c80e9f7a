/*
 * Each test builds a shop that sold 2 苹果 at 6 and 3 香蕉 at 4, sets up one print route, prints the
 * order from the order history and checks the printed bill and the backend's print count. The
 * routes are a local print agent reached by a saved IP, a cloud printer made default through
 * MyRetrofit, a cloud box bound with bindBox, and a paired Bluetooth printer from
 * bindPairedPrinter whose bytes Received reads back. The template test first edits the receipt to
 * two copies. shopWithOrder must run first in each test, because it starts TestBackend and logs in
 * the owner.
 */
package com.talderia.simple_order.print

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.peltafen.res.MenuEditTextView
import com.peltafen.res.MenuTextView
import com.talderia.core.data.UserInfoBean
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.order.SalesOrderTest
import com.talderia.simple_order.order.SimplePlaceOrderListActivity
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
import printagent.PrintAgent
import server.Orders

/** J19: an order made on the order tab, printed from the order history through each print method to its stand-in. */
@RunWith(RobolectricTestRunner::class)
class OrderPrintTest {

    /** A shop whose owner sold 2 苹果 at 6 and 3 香蕉 at 4 on the order tab; the main screen and the stored order. */
    private fun shopWithOrder(phone: String, shop: String): Pair<SimpleMainActivity, Orders.Order> {
        // Started first, so the owner login and the goods added below go to this backend.
        val backend = TestBackend.start()
        val boss = TestBackend.logInOwner(phone, shop).employee
        MUserManager.setTenantType(11)
        // The saved user info carries the backend's ids, so the app's requests name this shop's
        // tenant.
        MUserManager.saveUseInfo(UserInfoBean(tenantId = boss.tenantId, tenantName = shop, userId = boss.id,
            userName = boss.name, superEmployee = boss.superEmployee))
        val sales = SalesOrderTest()
        sales.addGoods("苹果", "6", "50")
        sales.addGoods("香蕉", "4", "30")
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        val tab = sales.orderTab(main)
        // The prices were 6 and 4, so the bill totals 2×6 + 3×4 = 24. That is the figure
        // assertHoldsTheOrder and the regexes look for.
        sales.pick(tab, "苹果" to 2, "香蕉" to 3)
        sales.checkOut(tab)
        // Only a non-held order of this tenant counts as the sale.
        val order = waitFor("the stored order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId && !it.held } }
        return main to order
    }

    /** Taps the print action of the order's row on the order history. */
    private fun printFromHistory() {
        // A fresh history screen loads the orders saved so far. The wait expects exactly the one
        // sale.
        val history = Robolectric.buildActivity(SimplePlaceOrderListActivity::class.java).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the order listed") { (list.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        tap(rows(list)[0].findViewById(R.id.tv_print))
    }

    /** Waits for the print to be done, saying on failure what the app showed last. */
    private fun printed(done: () -> Boolean) = try {
        waitUntil("the job printed", done)
    } catch (e: AssertionError) {
        // Re-thrown with the last toast text, so a timeout also shows what the app reported.
        throw AssertionError("${e.message}; the app showed \"${ShadowToast.getTextOfLatestToast()}\"")
    }

    /** The order's bill as printed holds each goods line and the total. */
    private fun assertHoldsTheOrder(printed: String) {
        // These are plain substrings with single spaces. The Bluetooth test matches its column
        // layout with regexes instead.
        listOf("苹果 2", "香蕉 3", "合计: 24").forEach { assertTrue(printed, printed.contains(it)) }
    }

    @Test
    fun anOrderPrintsThroughTheLanPrintAgentAtTheSavedIp() {
        // Started before the shop, and stopped in finally so that a failing test does not leave it
        // running.
        val agent = PrintAgent.start()
        try {
            val (main, order) = shopWithOrder("13980000001", "局域网店")
            tap(openPrintSettings(main).findViewById(R.id.ll_local_ip_config))
            val ip = next(PrintIPConfigActivity::class.java).get()
            // The loopback address points the app's LAN printing at the agent started above on
            // this machine.
            ip.findViewById<EditText>(R.id.et_ip).setText("127.0.0.1")
            tap(ip.findViewById(R.id.btn_save))

            printFromHistory()
            printed { agent.jobs.isNotEmpty() && ShadowToast.getTextOfLatestToast() == "打印成功" }
            assertHoldsTheOrder(agent.jobs.single().content)
            // Awaited rather than asserted at once. The one print must add exactly one count.
            waitUntil("the print counted") { TestBackend.start().printing.printCounts[order.id] == 1 }
        } finally {
            agent.stop()
        }
    }

    @Test
    fun anOrderPrintsThroughTheShopsDefaultCloudPrinter() {
        val (_, order) = shopWithOrder("13980000002", "云打印店")
        // Bound and made default through the API, skipping the screens that PrintSettingsTest
        // covers. billType 1 is the sales bill, the same value the box test finds stored for 销售单.
        MyRetrofit.create.wifiPrintBind("/base/v1/cloudPrintDevice/bind", hashMapOf("printDeviceId" to "KM118-0002", "printDeviceName" to "前台")).blockingFirst()
        val printing = TestBackend.start().printing
        val printer = printing.devices[order.tenantId]!!.single()
        MyRetrofit.create.setDefPrinter(hashMapOf("entityAOS" to listOf(mapOf("id" to printer["id"].asString, "isDefault" to true, "billType" to listOf(1))))).blockingFirst()

        printFromHistory()
        printed { ShadowToast.getTextOfLatestToast() == "打印成功" }
        val job = printing.jobs.single { it["tenantId"].asString == order.tenantId }
        // The job names its printers as a JSON array, compared here by its string form.
        assertEquals("[\"KM118-0002\"]", job["printers"].toString())
        assertHoldsTheOrder(job["content"].asString)
        // Asserted at once here, while the other routes wait for the count.
        assertEquals(1, printing.printCounts[order.id])
    }

    @Test
    fun anOrderPrintsThroughTheCloudBoxBoundOnItsScreen() {
        val (_, order) = shopWithOrder("13980000004", "云盒店")
        val box = bindBox("WSY001", "销售单")
        assertEquals(listOf("GP-80", "1"), listOf(box["printerName"].asString, box["billType"].asString))

        printFromHistory()
        printed { ShadowToast.getTextOfLatestToast() == "打印成功" }
        val job = TestBackend.start().printing.boxJobs.single { it["tenantId"].asString == order.tenantId }
        // A box job names the order ids rather than printers. Both values are compared as they
        // come out of the JSON.
        assertEquals(listOf("WSY001", "[\"${order.id}\"]"), listOf(job["box"].asString, job["ids"].toString()))
        assertHoldsTheOrder(job["content"].asString)
        waitUntil("the print counted") { TestBackend.start().printing.printCounts[order.id] == 1 }
    }

    @Test
    fun anOrderPrintsOnThePairedBluetoothPrinter() {
        val (_, order) = shopWithOrder("13980000003", "蓝牙店")
        // Calling text() inside the print wait keeps the socket drained while the bill arrives.
        val received = Received(bindPairedPrinter(1))

        printFromHistory()
        printed { received.text().isNotEmpty() && ShadowToast.getTextOfLatestToast() == "打印成功" }
        // the bill in columns: each goods' name, count, price and amount, then the total
        listOf("苹果 +2\\S* +6 +12", "香蕉 +3\\S* +4 +12", "合计: +24").forEach { assertTrue(received.text(), Regex(it).containsMatchIn(received.text())) }
        waitUntil("the print counted") { TestBackend.start().printing.printCounts[order.id] == 1 }
    }

    @Test
    fun aSalesTemplateEditedOnItsScreenIsListedAndPrintsTheNextSale() {
        val (main, _) = shopWithOrder("13980000005", "模板店")
        tap(openPrintSettings(main).findViewById(R.id.ll_bluetooth_template))
        val templates = next(BluetoothTemplateListActivity::class.java)
        val list = templates.get().findViewById<RecyclerView>(R.id.rv_list)
        // Written as a lambda, so each call finds the 小票 row anew after the list reloads.
        val receipt = { waitFor("the receipt templates") { list.adapter?.let { rows(list).firstOrNull { it.findViewById<TextView>(R.id.tv_type).text.toString() == "小票" } } } }
        tap(receipt().findViewById(R.id.tv_edit))
        val editor = next(CustomTemplateCreateActivity::class.java).get()
        // Copies start at 1. Waiting for that value shows the template has loaded before it is
        // edited.
        waitUntil("the template loaded") { editor.findViewById<MenuTextView>(R.id.et_copies_sale).text == "1" }
        editor.findViewById<MenuEditTextView>(R.id.menu_name).text = "两联小票"
        tap(editor.findViewById(R.id.et_copies_sale))
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_content).setText("2")
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        tap(editor.findViewById(R.id.btn_confirm))
        waitUntil("the template saved") { editor.isFinishing }
        templates.pause().resume()   // back on the list, which loads again
        // tv_size shows the template name set above.
        waitUntil("the change listed") { receipt().findViewById<TextView>(R.id.tv_size).text.toString() == "两联小票" }

        val received = Received(bindPairedPrinter(1))
        printFromHistory()
        printed { received.text().isNotEmpty() && ShadowToast.getTextOfLatestToast() == "打印成功" }
        assertEquals(received.text(), 2, Regex("合计: +24").findAll(received.text()).count())   // the two copies the template asks for
    }
}
