/*
 * Runs exports against TestBackend. openShop registers an owner and adds three goods, and sell
 * saves sales orders through the order API. The tests then export from the order history or
 * through the export API and follow the result into ExportPreviewActivity and
 * DownloadCenterActivity. The file is opened as an xlsx zip and searched, and the share link is
 * read and compared byte for byte with the backend's stored file. The main looper is advanced with
 * later wherever polls or animations must progress, and the last test calls ExportParamBuilder and
 * ExportParamParser without screens.
 */
package com.talderia.simple_order.export

import android.content.ClipboardManager
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talderia.core.data.OrderProductBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SimpleOrderListSearch
import com.talderia.simple_order.form.ProductSkuBean
import com.talderia.simple_order.form.SimpleGoodsAddForm
import com.talderia.simple_order.my.DownloadCenterActivity
import com.talderia.simple_order.my.itemNamed
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.order.SimpleOrderListFragment
import com.talderia.simple_order.order.SimplePlaceOrderListActivity
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.Store
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

/** Job 45 and the export of job 16: exports made through the app, their files and the download centre. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {

    /**
     * Sells three orders, selects two of them in the history's export mode, and checks that the
     * detail export holds exactly those two and appears in the download centre.
     */
    @Test
    fun anOrderExportFromTheHistoryDownloadsThoseOrdersAndTheDownloadCentreListsIt() {
        val backend = TestBackend.start()
        val boss = openShop("13934000001", "导出一号店")
        // Each order sells one distinct goods, so every order can be recognised in the file by its
        // goods name.
        listOf("苹果" to "2", "香蕉" to "3", "橙子" to "4").forEach { sell(boss, it.first, it.second) }
        val history = Robolectric.buildActivity(SimplePlaceOrderListActivity::class.java).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the orders listed") { (list.adapter?.itemCount ?: 0) >= 3 }
        tap(history.findViewById(R.id.tv_right))
        tap(history.findViewById(R.id.tv_sales_batch_export))
        val fragment = history.supportFragmentManager.fragments.filterIsInstance<SimpleOrderListFragment>().single()
        // Waits until the fragment reports operating mode and holds exactly three orders, so the
        // clicks below act on the complete list in that mode.
        waitUntil("the list in export mode") { fragment.isOperating() && (list.adapter as BaseQuickAdapter<*, *>).data.size == 3 }
        // The assertion below expects these first two rows to be the 橙子 and 香蕉 orders, not the 苹果
        // one.
        rows(list).take(2).forEach { it.performClick() }
        tap(history.findViewById(R.id.tv_order_export))
        val dialog = ShadowDialog.getLatestDialog()
        // tv_export_detail picks the detail export in the dialog before it is confirmed.
        tap(dialog.findViewById(R.id.tv_export_detail))
        tap(dialog.findViewById(R.id.btn_confirm))

        // waitFor returns the first task for this tenant once the backend has one.
        val task = waitFor("the export task") { backend.exports.tasks.values.firstOrNull { it.tenantId == boss.tenantId } }
        // later() advances the main looper on each poll, so the app's export polling can run until
        // it starts the preview. peek leaves the intent for next() to take.
        waitUntil("the preview opened") { later(); shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val preview = next(ExportPreviewActivity::class.java).get()
        // The file is expected under the preview's app-specific Downloads directory, named after
        // the task. A non-empty file plus an attached fragment means the download finished and is
        // shown.
        val file = File(preview.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), task.exportName)
        waitUntil("the file downloaded and shown") { file.length() > 0 && preview.supportFragmentManager.fragments.isNotEmpty() }
        // An xlsx is a zip, and textContent joins every shared string, so contains finds any
        // cell's text.
        val cells = ZipFile(file).use { zip ->
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("xl/sharedStrings.xml"))).documentElement.textContent
        }
        // Maps each of the tenant's orders from its first line's goods name to its order number.
        val orders = backend.orders.orders.values.filter { it.tenantId == boss.tenantId }.associate { it.lines[0]["goodsName"].asString to it.no }
        // A goods counts as exported only when both its order number and its name appear in the
        // file, so the expected result is true, true, false.
        assertEquals(listOf(true, true, false), listOf("橙子", "香蕉", "苹果").map { cells.contains(orders.getValue(it)) && cells.contains(it) })

        tap(preview.findViewById(R.id.tv_download_records))
        val centre = next(DownloadCenterActivity::class.java).get()
        val records = centre.findViewById<RecyclerView>(R.id.rv_list)
        // itemNamed throws when no row shows the name, because first does, so runCatching turns it
        // into a pollable check.
        waitUntil("the export listed") { runCatching { itemNamed(records, task.exportName) }.isSuccess }
        assertEquals("导出成功", itemNamed(records, task.exportName).findViewById<TextView>(R.id.tv_status).text.toString())
    }

    @Test
    fun aRecordDeletedInTheDownloadCentreIsGone() {
        val (boss, records, name) = downloadCentreWithGoodsExport("13934000002", "导出二号店")
        tap(itemNamed(records, name).findViewById(R.id.tv_delete))
        // Passes only when the backend holds no task for the tenant and no row still shows the
        // name.
        waitUntil("the record gone") { TestBackend.start().exports.tasks.values.none { it.tenantId == boss.tenantId } && runCatching { itemNamed(records, name) }.isFailure }
    }

    /**
     * Shares a goods export by link and checks that the copied link serves the same bytes the
     * backend stored.
     */
    @Test
    fun theCopiedShareLinkLeadsToTheExportedFile() {
        val (boss, records, name) = downloadCentreWithGoodsExport("13934000003", "导出三号店")
        tap(itemNamed(records, name).findViewById(R.id.tv_share))
        repeat(5) { later() }   // the sheet slides in
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_url))
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        waitUntil("the link copied") { later(); clipboard.primaryClip != null }
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The copied text must start with the export name without its .xlsx suffix.
        assertTrue(text, text.startsWith(name.removeSuffix(".xlsx")))
        val file = TestBackend.start().exports.tasks.values.single { it.tenantId == boss.tenantId }.file
        // Everything after 查看详情 is taken as the URL, and the bytes read from it must equal the
        // task's stored file.
        assertArrayEquals(file, URL(text.substringAfter("查看详情")).openStream().use { it.readBytes() })
    }

    /** A new shop's download centre, listing the goods export made through the export API; the export's name. */
    private fun downloadCentreWithGoodsExport(phone: String, shop: String): Triple<Store.Employee, RecyclerView, String> {
        val boss = openShop(phone, shop)
        // Submits the goods export directly through the API with exportType 57. single() below
        // requires it to be the tenant's only task.
        MyRetrofit.create.submitExportTask(hashMapOf("exportType" to 57, "paramMap" to ExportParamBuilder.buildGoodsExportParam())).blockingFirst()
        val name = TestBackend.start().exports.tasks.values.single { it.tenantId == boss.tenantId }.exportName
        // The download centre is built directly rather than through the preview.
        val records = Robolectric.buildActivity(DownloadCenterActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the export listed") { runCatching { itemNamed(records, name) }.isSuccess }
        return Triple(boss, records, name)
    }

    /**
     * Checks the built export parameters and the parsed distribution-print arguments against fixed
     * inputs.
     */
    @Test
    fun exportParametersFollowTheSelectionAndTheFilter() {
        // settleWayId is empty, and the assertions expect it to be left out of the built map.
        val search = SimpleOrderListSearch().apply { startTime = "2026-12-01"; searchParam = "苹果"; settleWayId = ""; hasHxRecord = 1 }
        // With the flag true, the expected type is 52 and the map carries excludeIdList ["9"] and
        // the search text, but neither selectIdList nor settleWayId.
        val (purchase, all) = ExportParamBuilder.buildOrderExportParam(2, 1, search, true, listOf("9"), listOf("7"))
        assertEquals(52, purchase)
        assertEquals(listOf(listOf("9"), "苹果", 1, false, false), listOf(all["excludeIdList"], all["searchParam"], all["hasHxRecord"],
            "selectIdList" in all, "settleWayId" in all))
        val (sales, some) = ExportParamBuilder.buildOrderExportParam(1, 2, search, false, listOf("9"), listOf("7"))
        // With a first argument of 1 and the flag false, the expected type is 51, with
        // selectIdList ["7"], no searchParam, and the startTime kept.
        assertEquals(listOf(51, listOf("7"), false, "2026-12-01"), listOf(sales, some["selectIdList"], "searchParam" in some, some["startTime"]))

        // The saved shop id is the storeId expected when the JSON has none.
        MUserManager.saveShopId("s1")
        // " 5 " is expected trimmed to "5", and the empty id is expected dropped.
        val args = ExportParamParser.parseDistributionPrintArgs("""{"type":2,"selectIdList":[" 5 ",""]}""")!!
        assertEquals(listOf(2, listOf("5"), "s1"), listOf(args.exportWayType, args.selectIdList, args.storeId))
        assertEquals("s2", ExportParamParser.parseDistributionPrintArgs("""{"type":2,"selectIdList":["5"],"storeId":"s2"}""")!!.storeId)
        // Each of these inputs must parse to null: null, blank, broken JSON, a missing type, type
        // 0, and ids that are all blank.
        listOf(null, " ", "{", """{"selectIdList":["5"]}""", """{"type":0,"selectIdList":["5"]}""", """{"type":2,"selectIdList":[" "]}""")
            .forEach { assertNull(it, ExportParamParser.parseDistributionPrintArgs(it)) }
        // A blank storeId must be omitted from the distribution map.
        assertTrue(ExportParamBuilder.buildDistributionExportParam(1, listOf("5"), " ").let { "storeId" !in it })
        assertFalse(ExportParamBuilder.buildGoodsExportParam()["excludeIdList"].let { it as List<*> }.isNotEmpty())
    }

    /** Lets a tenth of a second pass on the main thread (the export's polls and the share sheet's animation wait). */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** A shop registered for [phone] with its owner logged in, and goods the test's orders sell. */
    private fun openShop(phone: String, shop: String): Store.Employee {
        TestBackend.start()
        val session = TestBackend.logInOwner(phone, shop)
        MUserManager.setTenantType(11)
        listOf("苹果", "香蕉", "橙子").forEach {
            // Each goods gets one base sale unit, 斤, at 5 with stock 50, matching the unit name
            // and price that sell uses.
            val unit = ProductUnitBean(unitName = "斤", ratio = "1", isBaseUnit = 1, isDefault = 1, isSale = 1, isPrice = 1, unitSalePrice = "5", stockNum = "50")
            MyRetrofit.create.addProduct(SimpleGoodsAddForm(name = it, isEnable = 1, simpleGoodsSkuAOS = arrayListOf(ProductSkuBean(simpleGoodsUnitAOS = arrayListOf(unit))))).blockingFirst()
        }
        return session.employee
    }

    /** A sales order of [num] of the goods, saved through the order API. */
    private fun sell(boss: Store.Employee, goods: String, num: String) {
        // single() requires exactly one goods of that name for the tenant.
        val good = TestBackend.start().goods.goods.values.single { it.tenantId == boss.tenantId && it.name == goods }
        val line = OrderProductBean(goodsId = good.id, skuId = good.skus[0].id, goodsName = goods, num = num, unitName = "斤", unitPrice = "5")
        MyRetrofit.create.orderSaveForSales("/simple/order/add", SimpleOrderRequestBean(orderDetailList = arrayListOf(line)), null).blockingFirst()
    }
}
