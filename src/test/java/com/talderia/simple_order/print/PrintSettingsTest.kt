package com.talderia.simple_order.print

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.talderia.core.data.UserInfoBean
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.my.SimpleMyFragment
import com.talderia.simple_order.my.itemNamed
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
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
    val grid = waitFor("the Me tab") { keepTab(main.findViewById(R.id.rb_setting)); main.supportFragmentManager.fragments.firstOrNull { it is SimpleMyFragment && it.isVisible }?.view?.findViewById<RecyclerView>(R.id.rv_function) }
    tap(itemNamed(grid, "打印配置"))
    return next(PrintManagerActivity::class.java).get()
}

/** J47: the print settings, from the Me tab's 打印配置 entry. */
@RunWith(RobolectricTestRunner::class)
class PrintSettingsTest {

    /** A shop registered for [phone], its owner logged in, the Me tab's print settings opened. */
    private fun openPrintSettings(phone: String, shop: String): PrintManagerActivity {
        TestBackend.start()
        val boss = TestBackend.logInOwner(phone, shop).employee
        MUserManager.setTenantType(11)
        MUserManager.saveUseInfo(UserInfoBean(tenantId = boss.tenantId, tenantName = shop, userId = boss.id,
            userName = boss.name, superEmployee = boss.superEmployee))
        return openPrintSettings(Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get())
    }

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
        shadowOf(create).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "KM118-0001"))
        create.findViewById<EditText>(R.id.et_remarks).setText("前台")
        tap(create.findViewById(R.id.btn_confirm))
        waitUntil("the printer bound") { ShadowToast.getTextOfLatestToast() == "保存成功" }
        val printer = printing.devices[MUserManager.getTenantId()]!!.single()
        assertEquals("KM118-0001", printer.get("printDeviceId").asString)
        assertEquals("前台", printer.get("remark").asString)

        tap(settings.findViewById(R.id.ll_set_def))
        val def = next(SetDefaultPrinterListActivity::class.java).get()
        val rv = def.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the printers") { def.adapter?.data?.size == 1 }
        tap(rows(rv)[0].findViewById(R.id.cl_view))
        tap(def.findViewById(R.id.btn_confirm))
        waitUntil("the default saved") { printer.get("isDefault").asBoolean }
    }

    @Test
    fun autoPrintSwitchedOnForSalesIsKept() {
        val settings = openPrintSettings("13935000002", "印二号店")
        val sales = { screen: AutoPrintListActivity -> waitFor("the bill types") { screen.findViewById<LinearLayout>(R.id.ll_list).children.firstOrNull { (it as CheckBox).text.toString() == "销售单" } as CheckBox? } }
        tap(settings.findViewById(R.id.ll_auto_print))
        tap(sales(next(AutoPrintListActivity::class.java).get()))
        val templates = TestBackend.start().printing.templates[MUserManager.getTenantId()]!!.values
        waitUntil("auto print on at the backend") { templates.any { it["billType"].asInt == 1 && it.has("autoPrint") && it["autoPrint"].asBoolean } }
        tap(settings.findViewById(R.id.ll_auto_print))
        assertTrue(sales(next(AutoPrintListActivity::class.java).get()).isChecked)
    }
}
