/*
 * Provides openPrintSettings, which OrderPrintTest also uses, and tests the print settings
 * screens. The tests bind a cloud printer by a scanned serial and make it the default, switch on
 * auto print for sales and see the next sale print by itself, and add and then edit waybill
 * printers. Each test first logs in a new shop owner through the private openPrintSettings
 * overload, which also keeps the main activity in main for later use. Results are checked both on
 * screen and in TestBackend's printing records, keyed by the tenant id that MUserManager holds.
 */
package com.talderia.simple_order.print

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.talderia.core.data.UserInfoBean
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.my.SimpleMyFragment
import com.talderia.simple_order.my.itemNamed
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.order.SalesOrderTest
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.keepTab
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The print settings, opened from the Me tab's 打印配置 entry of [main]. */
fun openPrintSettings(main: SimpleMainActivity): PrintManagerActivity {
    // The Me tab is selected again inside each poll, until a visible SimpleMyFragment has its
    // function grid.
    val grid = waitFor("the Me tab") { keepTab(main.findViewById(R.id.rb_setting)); main.supportFragmentManager.fragments.firstOrNull { it is SimpleMyFragment && it.isVisible }?.view?.findViewById<RecyclerView>(R.id.rv_function) }
    tap(itemNamed(grid, "打印配置"))
    return next(PrintManagerActivity::class.java).get()
}

/** J47: the print settings, from the Me tab's 打印配置 entry. */
@RunWith(RobolectricTestRunner::class)
class PrintSettingsTest {

    /** A shop registered for [phone], its owner logged in, the Me tab's print settings opened. */
    private fun openPrintSettings(phone: String, shop: String): PrintManagerActivity {
        // Started before login, so the owner is registered on this backend.
        TestBackend.start()
        val boss = TestBackend.logInOwner(phone, shop).employee
        MUserManager.setTenantType(11)
        MUserManager.saveUseInfo(UserInfoBean(tenantId = boss.tenantId, tenantName = shop, userId = boss.id,
            userName = boss.name, superEmployee = boss.superEmployee))
        // Kept in the field so the auto print test can open the order tab on the same main screen.
        main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        return openPrintSettings(main)
    }

    /**
     * Set only by the private openPrintSettings. Reading it before that call runs throws.
     */
    private lateinit var main: SimpleMainActivity

    @Test
    fun aCloudPrinterBoundByItsScannedSerialIsSetAsDefault() {
        val settings = openPrintSettings("13935000001", "印一号店")
        val printing = TestBackend.start().printing
        tap(settings.findViewById(R.id.ll_wifi_connect))
        val list = next(WifiPrintListActivity::class.java).get()
        tap(list.findViewById(R.id.action_bar))
        val create = next(WifiPrintCreateActivity::class.java).get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(create.findViewById(R.id.tv_scan))
        val scan = shadowOf(create).nextStartedActivityForResult
        // The scanner never runs: its intent is answered at once with the serial as the scan
        // result.
        shadowOf(create).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "KM118-0001"))
        create.findViewById<EditText>(R.id.et_remarks).setText("前台")
        tap(create.findViewById(R.id.btn_confirm))
        waitUntil("the printer bound") { ShadowToast.getTextOfLatestToast() == "保存成功" }
        // single() also checks that exactly one device was bound for this tenant.
        val printer = printing.devices[MUserManager.getTenantId()]!!.single()
        assertEquals("KM118-0001", printer.get("printDeviceId").asString)
        assertEquals("前台", printer.get("remark").asString)

        tap(settings.findViewById(R.id.ll_set_def))
        val def = next(SetDefaultPrinterListActivity::class.java).get()
        val rv = def.findViewById<RecyclerView>(R.id.rv_list)
        // def.adapter is the default screen's own list, polled until the one bound printer shows.
        waitUntil("the printers") { def.adapter?.data?.size == 1 }
        tap(rows(rv)[0].findViewById(R.id.cl_view))
        tap(def.findViewById(R.id.btn_confirm))
        // The record fetched earlier is polled, so the wait passes only if the backend sets the
        // flag on that same record.
        waitUntil("the default saved") { printer.get("isDefault").asBoolean }
    }

    @Test
    fun autoPrintSwitchedOnForSalesIsKeptAndPrintsTheNextSale() {
        val settings = openPrintSettings("13935000002", "印二号店")
        // Takes the screen as a parameter, so each newly opened auto print screen is searched for
        // its 销售单 checkbox.
        val sales = { screen: AutoPrintListActivity -> waitFor("the bill types") { screen.findViewById<LinearLayout>(R.id.ll_list).children.firstOrNull { (it as CheckBox).text.toString() == "销售单" } as CheckBox? } }
        tap(settings.findViewById(R.id.ll_auto_print))
        tap(sales(next(AutoPrintListActivity::class.java).get()))
        val printing = TestBackend.start().printing
        val templates = printing.templates[MUserManager.getTenantId()]!!.values
        // Sales are billType 1. A template counts only if it has autoPrint and that value is true.
        waitUntil("auto print on at the backend") { templates.any { it["billType"].asInt == 1 && it.has("autoPrint") && it["autoPrint"].asBoolean } }
        tap(settings.findViewById(R.id.ll_auto_print))
        // A freshly opened screen must show the box checked, so the setting lasts past leaving the
        // screen.
        assertTrue(sales(next(AutoPrintListActivity::class.java).get()).isChecked)

        // a sale made on the order tab, with a cloud printer the default for sales, prints there by itself
        MyRetrofit.create.wifiPrintBind("/base/v1/cloudPrintDevice/bind", hashMapOf("printDeviceId" to "KM118-0003", "printDeviceName" to "前台")).blockingFirst()
        val printer = printing.devices[MUserManager.getTenantId()]!!.single()
        // Made the default for billType 1 only, the sales bill.
        MyRetrofit.create.setDefPrinter(hashMapOf("entityAOS" to listOf(mapOf("id" to printer["id"].asString, "isDefault" to true, "billType" to listOf(1))))).blockingFirst()
        val order = SalesOrderTest()
        order.addGoods("苹果", "6", "50")
        order.addGoods("香蕉", "4", "30")
        // Uses the main activity saved by openPrintSettings, so the order tab opens on that same
        // screen.
        val tab = order.orderTab(main)
        order.pick(tab, "苹果" to 2, "香蕉" to 3)
        order.checkOut(tab)
        val sale = waitFor("the sale stored") { TestBackend.start().orders.orders.values.firstOrNull { it.tenantId == MUserManager.getTenantId() } }
        // The test starts no print itself. The count reaching 1 shows the sale printed on its own
        // after checkout.
        waitUntil("the sale counted as printed") { printing.printCounts[sale.id] == 1 }
        val job = printing.jobs.single { it["tenantId"].asString == sale.tenantId }
        assertEquals("[\"KM118-0003\"]", job["printers"].toString())
        // The bill must hold both lines and the total 2×6 + 3×4 = 24.
        listOf("苹果 2", "香蕉 3", "合计: 24").forEach { assertTrue(job["content"].asString, job["content"].asString.contains(it)) }
    }

    @Test
    fun waybillPrintersAddedOnTheirScreenAreListedAndAnEditShowsTheNewCompany() {
        val settings = openPrintSettings("13935000003", "印三号店")
        tap(settings.findViewById(R.id.ll_express_template))
        val list = next(ElectronPrintListActivity::class.java)
        val rv = list.get().findViewById<RecyclerView>(R.id.rv_list)
        /** on the screen the list's add button or a row opens: the device code typed (when new), the company picked, saved */
        val save = { code: String?, company: String ->
            val screen = next(ElectronPrintAddActivity::class.java).get()
            code?.let { screen.findViewById<EditText>(R.id.et_code).setText(it) }
            tap(screen.findViewById(R.id.tv_electron))
            tap(itemNamed(waitFor("the express companies") {
                // The company list is a popup window, so it is found as the application shadow's
                // latest popup that is still showing.
                shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }?.contentView?.findViewById<RecyclerView>(R.id.rv_list)
            }, company))
            tap(screen.findViewById(R.id.btn_confirm))
            waitUntil("the printer saved") { screen.isFinishing }
            list.pause().resume()   // back on the list, which loads again
        }
        // Each add taps the action bar first. save then fills in the add screen that tap opened.
        tap(list.get().findViewById(R.id.action_bar))
        save("KD-0001", "顺丰速运")
        tap(list.get().findViewById(R.id.action_bar))
        save("KD-0002", "中通快递")
        val shown = { rows(rv).map { r -> listOf(R.id.tv_code, R.id.tv_electron, R.id.tv_shop).joinToString(" ") { r.findViewById<TextView>(it).text } } }
        // The adapter must hold both printers before the rows are read.
        waitUntil("both listed") { list.get().adapter.data.size == 2 }
        assertEquals(listOf("KD-0001 顺丰速运 印三号店", "KD-0002 中通快递 印三号店"), shown())
        // The backend stores each company as a shipper code. It is checked here beside each device
        // code, in the order added.
        assertEquals(listOf("KD-0001 SF", "KD-0002 ZTO"), TestBackend.start().printing.waybillPrinters[MUserManager.getTenantId()]!!.map { "${it["deviceCode"].asString} ${it["shipperCode"].asString}" })

        // Tapping the second row opens the same screen for an edit. The code is passed as null,
        // since the existing printer keeps its code.
        tap(rows(rv)[1])
        save(null, "圆通速递")
        // Only the second row's company changes. The first row stays as it was.
        waitUntil("the edit listed") { shown() == listOf("KD-0001 顺丰速运 印三号店", "KD-0002 圆通速递 印三号店") }
    }
}
