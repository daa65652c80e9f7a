/*
 * Drives the order tab of the main screen through Robolectric against an in-process test backend,
 * then checks what the backend stored. Each test opens its own shop under a new phone number, adds
 * goods through the API and builds the main activity. It then picks goods, scans them, holds
 * orders or changes units, and reads the stored order and stock from the backend's maps. The
 * public helpers (openShop, addGoods, orderTab, pick, pickInPicker, takeBackHeld, checkOut) are
 * shared with PurchaseOrderTest and must keep their order of steps. Goods must exist before the
 * main activity is built so the picker lists them, and each screen-opening tap is followed by
 * next() for that activity.
 */
package com.talderia.simple_order.order

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.huawei.hms.hmsscankit.RemoteView
import com.peltafen.common.utils.KVUtils
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.UserInfoBean
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.form.ProductSkuBean
import com.talderia.simple_order.form.SimpleGoodsAddForm
import com.talderia.simple_order.my.itemNamed
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.my.waitForMessage
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.Store
import java.math.BigDecimal
import java.time.Duration

/** Job 11: a sales order of goods picked on the order tab, paid at checkout, is stored with its total and takes its goods from stock. */
@RunWith(RobolectricTestRunner::class)
class SalesOrderTest {

    /**
     * Prices 6 and 4 with counts 2 and 3 give 2×6 + 3×4 = 24, and stock drops from 50 and 30 by
     * those counts.
     */
    @Test
    fun aSalesOrderOfTwoGoodsIsStoredWithItsTotalAndLowersTheirStock() {
        val backend = TestBackend.start()
        val boss = openShop("13915000001", "单一号店")
        addGoods("苹果", "6", "50")
        addGoods("香蕉", "4", "30")
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = orderTab(main.get())
        pick(tab, "苹果" to 2, "香蕉" to 3)

        checkOut(tab)

        val order = waitFor("the stored order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId && !it.held } }
        // The stored lines keep the order in which the goods were picked.
        assertEquals(listOf("苹果" to 2.0, "香蕉" to 3.0), order.lines.map { it["goodsName"].asString to it["num"].asDouble })
        assertEquals(BigDecimal("24.00"), order.realAmount)
        // Paying with the first payment type's tv_payN in checkOut leaves the paid amount equal to
        // the full 24.
        assertEquals(BigDecimal("24"), order.paidAmount.stripTrailingZeros())
        val stock = backend.goods.goods.values.filter { it.tenantId == boss.tenantId }.associate { it.name to it.skus[0].stock.toInt() }
        assertEquals(mapOf("苹果" to 48, "香蕉" to 27), stock)
    }

    /** Job 13: an order held on the order tab is listed among the held orders, taken back into the tab from there and saved. */
    @Test
    fun anOrderHeldOnTheTabIsListedTakenBackIntoItAndSaved() {
        // 橙子 at 5 and 柚子 at 8, with counts 2 and 1, make a total of 2×5 + 1×8 = 18.
        val backend = TestBackend.start()
        val boss = openShop("13915000002", "单二号店")
        addGoods("橙子", "5", "20")
        addGoods("柚子", "8", "10")
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = orderTab(main.get())
        pick(tab, "橙子" to 2, "柚子" to 1)
        tap(tab.requireView().findViewById(R.id.tv_save))
        // The held order is found by its held flag, for the shop's tenant only.
        val held = waitFor("the held order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId && it.held } }
        // Holding clears the tab, leaving only lines with no goods name.
        waitUntil("the tab emptied") { tab.orderDetail.orderDetailList.orEmpty().none { !it.goodsName.isNullOrEmpty() } }
        // Kept as a lambda so each call reads the backend's stock afresh.
        val stock = { backend.goods.goods.values.filter { it.tenantId == boss.tenantId }.associate { it.name to it.skus[0].stock.toInt() } }
        // Holding an order takes nothing from stock.
        assertEquals(mapOf("橙子" to 20, "柚子" to 10), stock())

        // tv_gd opens the held-order list that takeBackHeld works through.
        tap(tab.requireView().findViewById(R.id.tv_gd))
        takeBackHeld(main)
        waitUntil("the held order back on the tab") {
            tab.orderDetail.orderDetailList.orEmpty().filter { !it.goodsName.isNullOrEmpty() }.map { it.goodsName to it.num?.toDouble() }.toSet() ==
                setOf("橙子" to 2.0, "柚子" to 1.0)
        }
        // The taken-back order remembers which held order it came from, and that held order is
        // removed once the order is saved.
        assertEquals(held.id, tab.orderDetail.hangupOrderId)

        checkOut(tab)
        val order = waitFor("the saved order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId && !it.held } }
        assertEquals(setOf("橙子" to 2.0, "柚子" to 1.0), order.lines.map { it["goodsName"].asString to it["num"].asDouble }.toSet())
        assertEquals(BigDecimal("18.00"), order.realAmount)
        assertEquals(false, backend.orders.orders.containsKey(held.id))
        // The stock falls only when the order is saved: 20 − 2 = 18 and 10 − 1 = 9.
        assertEquals(mapOf("橙子" to 18, "柚子" to 9), stock())
    }

    /** Job 15: barcodes scanned on the order tab's scan page, by the camera and by a scan gun, bring their goods to the order. */
    @Test
    fun barcodesScannedByCameraAndGunBringTheirGoodsToTheOrder() {
        // No TestBackend.start() is called here; openShop starts the backend itself.
        openShop("13940000002", "扫一号店")
        addGoods("牛奶", "3", "40", barcode = "MILK-0001")
        addGoods("面包", "5", "20", barcode = "BREAD-0002")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // This flag is set before the main activity is built.
        KVUtils.get().putBoolean("Constants.useScanType", true)
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = orderTab(main.get())
        tap(tab.requireView().findViewById(R.id.tv_scan))
        val screen = next(ProductSearchActivity::class.java)
        // The wait ends only once the scan fragment's remoteView exists, since RemoteView.see
        // below feeds that camera.
        val scan = waitFor("the camera") { screen.get().supportFragmentManager.fragments.filterIsInstance<ScanOrderFragment>().firstOrNull { it.remoteView != null } }
        // A goods counts as shown when the cl_layout panel is on screen and the fragment's current
        // data carries that name.
        val shown = { name: String -> scan.requireView().findViewById<View>(R.id.cl_layout).isShown && scan.currentData?.goodsName == name }

        // A rendered Code 128 image of the milk's barcode stands in for the camera frame.
        RemoteView.see(barcode("MILK-0001"))
        waitUntil("the scanned milk") { shown("牛奶") }

        tap(screen.get().findViewById(R.id.tv_set))
        // In the settings dialog, rb_scanner picks the scan-gun mode and tv_save keeps it; the
        // bread is then typed into et_search and sent with the Done action, as a gun would.
        ShadowDialog.getLatestDialog().apply { tap(findViewById(R.id.rb_scanner)); tap(findViewById(R.id.tv_save)) }
        scan.requireView().findViewById<EditText>(R.id.et_search).apply { setText("BREAD-0002"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        // Moves the main looper's clock on by 200 ms, so work posted with a delay after the Done
        // action runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitUntil("the scanned bread") { shown("面包") }
        tap(scan.requireView().findViewById(R.id.btn_complete_return))
        // The scan screen is torn down by hand, so the tab receives what was scanned.
        screen.pause().stop().destroy()

        // Each scanned goods comes in as one line of count 1.
        waitUntil("the scanned goods on the order") {
            tab.orderDetail.orderDetailList.orEmpty().filter { !it.goodsName.isNullOrEmpty() }.map { it.goodsName to it.num?.toDouble() }.toSet() ==
                setOf("牛奶" to 1.0, "面包" to 1.0)
        }
    }

    /** The checks before an order is paid: no goods, goods short of stock at the backend, and a debt without a customer are refused. */
    @Test
    fun anOrderWithoutGoodsShortOfStockOrUnpaidWithoutACustomerIsRefused() {
        val backend = TestBackend.start()
        val boss = openShop("13940000003", "查一号店")
        addGoods("梨", "5", "10")
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = orderTab(main.get())
        // With no goods on the tab, btn_ok is refused with 请添加商品.
        tap(tab.requireView().findViewById(R.id.btn_ok))
        waitForMessage("请添加商品")

        pick(tab, "梨" to 3)
        val sku = backend.goods.goods.values.single { it.tenantId == boss.tenantId }.skus[0]
        // The backend's stock is lowered after the pick, so only the check at btn_ok can find the
        // shortfall of 3 wanted against 2 held.
        sku.stock = BigDecimal("2") // sold elsewhere meanwhile
        tap(tab.requireView().findViewById(R.id.btn_ok))
        val check = waitFor("the stock check") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<RecyclerView>(R.id.rv_list) }
        // The stock check dialog lists each short goods with the backend's stock and its unit,
        // here "2斤".
        assertEquals(listOf("梨" to "2斤"), rows(check).map { it.findViewById<TextView>(R.id.tv_order_no).text.toString() to it.findViewById<TextView>(R.id.tv_stock).text.toString() })
        ShadowDialog.getLatestDialog().dismiss()

        // With stock restored, the checks pass and checkout opens.
        sku.stock = BigDecimal("10")
        tap(tab.requireView().findViewById(R.id.btn_ok))
        waitUntil("checkout") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val checkout = next(SimpleOrderPayCenterActivity::class.java).get()
        val payTypes = checkout.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the payment types") { (payTypes.adapter?.itemCount ?: 0) > 0 }
        // Paying 5 of 3×5 = 15 with no customer on the order would leave a debt, which checkout
        // refuses with the message below.
        rows(payTypes)[0].findViewById<EditText>(R.id.et_pay).setText("5")
        tap(checkout.findViewById(R.id.btn_ok))
        waitForMessage("散客开单，不允许产生结余或欠款")
        // Nothing is stored for the shop, not even a held order.
        assertEquals(null, backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId })
    }

    /** A line in a larger unit is priced per that unit and takes its count times the unit's ratio from the stock kept in the base unit. */
    @Test
    fun aLineInABoxTakesTheBoxRatioFromStockInBottles() {
        val backend = TestBackend.start()
        val boss = openShop("13940000004", "箱一号店")
        // The bottle is the base unit and holds the stock; the box is 12 bottles and is the
        // default unit, so picking puts lines in boxes.
        val bottle = ProductUnitBean(unitName = "瓶", ratio = "1", isBaseUnit = 1, isDefault = 0, isSale = 1, isPrice = 1, unitSalePrice = "2", stockNum = "100")
        val box = ProductUnitBean(unitName = "箱", ratio = "12", isBaseUnit = 0, isDefault = 1, isSale = 1, isPrice = 1, unitSalePrice = "20")
        MyRetrofit.create.addProduct(SimpleGoodsAddForm(name = "汽水", isEnable = 1,
            simpleGoodsSkuAOS = arrayListOf(ProductSkuBean(simpleGoodsUnitAOS = arrayListOf(bottle, box))))).blockingFirst()
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = orderTab(main.get())
        pick(tab, "汽水" to 2)
        checkOut(tab)

        val order = waitFor("the stored order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId } }
        // The line is stored in the box unit, the default one.
        assertEquals(listOf(Triple("汽水", "箱", 2.0)), order.lines.map { Triple(it["goodsName"].asString, it["unitName"].asString, it["num"].asDouble) })
        // 2 boxes × 20 = 40.
        assertEquals(BigDecimal("40.00"), order.realAmount)
        // Stock is kept in bottles: 100 − 2×12 = 76.
        assertEquals(76, backend.goods.goods.values.single { it.tenantId == boss.tenantId }.skus[0].stock.toInt())
    }

    /** Job 11: the line editor opened from the goods picker (which shows each goods' stock) adds goods in the unit chosen there, at that unit's price. */
    @Test
    fun theLineEditorAddsGoodsInTheUnitChosenThere() {
        val backend = TestBackend.start()
        val boss = openShop("13940000005", "编一号店")
        // 可乐 has a box of 12 bottles at 36 (bottles at 3); 薯片 has a 盒 of 6 bags at 30 (bags at 5).
        // Each has its base unit as the default.
        addGoodsOfTwoUnits("可乐", "100", "瓶" to "3", "箱" to "36", 12)
        addGoodsOfTwoUnits("薯片", "50", "袋" to "5", "盒" to "30", 6)
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = orderTab(main.get())
        tap(tab.requireView().findViewById(R.id.tv_add))
        val list = next(ProductSearchActivity::class.java).get().findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the goods in the picker") { runCatching { itemNamed(list, "可乐"); itemNamed(list, "薯片") }.isSuccess }
        // The picker row shows stock in the base unit.
        assertEquals("剩：100瓶", itemNamed(list, "可乐").findViewById<TextView>(R.id.tv_storage).text.toString())

        // 可乐 is switched to 箱 in the editor, and the editor is left by tv_next; 薯片 keeps its
        // default unit 袋 and is left by tv_save.
        editLine(itemNamed(list, "可乐"), "箱", 2, R.id.tv_next)
        editLine(itemNamed(list, "薯片"), null, 3, R.id.tv_save)
        waitUntil("the lines on the order") { tab.orderDetail.orderDetailList.orEmpty().count { !it.goodsName.isNullOrEmpty() } == 2 }
        checkOut(tab)

        val order = waitFor("the stored order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId } }
        assertEquals(listOf(Triple("可乐", "箱", 2.0), Triple("薯片", "袋", 3.0)),
            order.lines.map { Triple(it["goodsName"].asString, it["unitName"].asString, it["num"].asDouble) })
        // 2 boxes × 36 + 3 bags × 5 = 72 + 15 = 87.
        assertEquals(BigDecimal("87.00"), order.realAmount)
        // Stock falls in base units: 可乐 100 − 2×12 = 76 and 薯片 50 − 3 = 47.
        assertEquals(mapOf("可乐" to 76, "薯片" to 47), backend.goods.goods.values.filter { it.tenantId == boss.tenantId }.associate { it.name to it.skus[0].stock.toInt() })
    }

    /** A line whose unit is changed on the order tab takes that unit's price, and its amount and the order's total follow. */
    @Test
    fun aLineChangedToTheBiggerUnitIsPricedAndTotalledInIt() {
        val backend = TestBackend.start()
        val boss = openShop("13940000006", "编二号店")
        addGoodsOfTwoUnits("可乐", "100", "瓶" to "3", "箱" to "36", 12)
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = orderTab(main.get())
        // The line starts in the default unit, bottles, at 2×3 = 6.
        pick(tab, "可乐" to 2)
        // The unit field of the first row opens a popup list of the goods' units.
        tap(rows(tab.requireView().findViewById(R.id.rv_list))[0].findViewById(R.id.ev_unit))
        val units = waitFor("the goods' units") {
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }?.contentView?.findViewById<RecyclerView>(R.id.rv_list)
        }
        tap(itemNamed(units, "箱"))
        // After the change to 箱 the tab's receivable amount becomes 2×36 = 72, kept as a string.
        waitUntil("the total in boxes") { tab.orderDetail.receivableAmount == "72" }
        checkOut(tab)

        val order = waitFor("the stored order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId } }
        assertEquals(listOf(Triple("箱", "36", 2.0)), order.lines.map { Triple(it["unitName"].asString, it["unitPrice"].asString, it["num"].asDouble) })
        assertEquals(BigDecimal("72.00"), order.realAmount)
        // 100 − 2×12 = 76 bottles.
        assertEquals(76, backend.goods.goods.values.single { it.tenantId == boss.tenantId }.skus[0].stock.toInt())
    }

    /** A line whose unit was renamed at the backend meanwhile, given 箱 in the unit check at checkout, takes 箱's price and
     *  ratio and keeps its count; its goods have five units, so the check's unit list has no 新增单位 row. */
    @Test
    fun aLineGivenAnotherOfItsFiveUnitsInTheUnitCheckTakesThatUnitsPrice() {
        val backend = TestBackend.start()
        val boss = openShop("13940000007", "编三号店")
        // Prices are 3 × ratio (瓶 3, 箱 36, 提 18, 包 6, 排 12); only 瓶 is base and default, and only
        // it holds the opening stock of 100.
        val units = listOf("瓶" to 1, "箱" to 12, "提" to 6, "包" to 2, "排" to 4).map { (name, ratio) ->
            ProductUnitBean(unitName = name, ratio = "$ratio", isBaseUnit = if (ratio == 1) 1 else 0, isDefault = if (ratio == 1) 1 else 0,
                isSale = 1, isPrice = 1, unitSalePrice = "${3 * ratio}", stockNum = if (ratio == 1) "100" else null) }
        MyRetrofit.create.addProduct(SimpleGoodsAddForm(name = "汽水", isEnable = 1,
            simpleGoodsSkuAOS = arrayListOf(ProductSkuBean(simpleGoodsUnitAOS = ArrayList(units))))).blockingFirst()
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = orderTab(main.get())
        pick(tab, "汽水" to 2)
        // Renames the line's unit at the backend after the pick, so the line's 瓶 no longer matches
        // any unit there when btn_ok is pressed.
        backend.goods.goods.values.single { it.tenantId == boss.tenantId }.skus[0].units[0].unitName = "支"

        tap(tab.requireView().findViewById(R.id.btn_ok))
        // Only a showing ProductUnitCheckDialog ends the wait; other dialogs are passed over.
        val dialog = waitFor("the unit check") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it is ProductUnitCheckDialog } }
        val check = dialog.findViewById<RecyclerView>(R.id.rv_list)
        val spinner = rows(check)[0].findViewById<Spinner>(R.id.sp_unit)
        // The spinner index of 箱 is found by its text, so the test doesn't depend on the order of
        // the units in the list.
        val box = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "箱" }
        spinner.setSelection(box)
        // Waits until the adapter's data records the chosen index, so tv_save acts on 箱.
        waitUntil("the unit chosen") { rows(check).isNotEmpty() && (check.adapter as ProductUnitCheckAdapter).data[0].unitPosition == box }
        tap(dialog.findViewById(R.id.tv_save))

        val line = tab.orderDetail.orderDetailList.orEmpty().single { !it.goodsName.isNullOrEmpty() }
        // The line takes 箱's price 36 and ratio 12 and keeps its count of 2.
        assertEquals(listOf("箱", "36", "12", 2.0), listOf(line.unitName, line.unitPrice, line.ratio, MpsUtils.toDouble(line.num)))
    }

    /** Opens the line editor of a picker row, picks [unit] (if given), taps + [count] times and leaves by [button]. */
    private fun editLine(row: View, unit: String?, count: Int, button: Int) {
        tap(row)
        val editor = next(SkuAddActivity::class.java).get()
        // After a unit is picked, the test waits until the editor's productBean carries that unit,
        // so the + taps count in it.
        if (unit != null) editor.findViewById<Spinner>(R.id.sp_unit).apply {
            setSelection((0 until adapter.count).first { adapter.getItem(it) == unit })
            waitUntil("the unit chosen") { editor.productBean?.unitName == unit }
        }
        repeat(count) { tap(editor.findViewById(R.id.btn_add)) }
        tap(editor.findViewById(button))
        // Done only once the editor is finishing, so the next row's tap opens a fresh editor.
        waitUntil("the line editor closed") { editor.isFinishing }
    }

    /** Goods with a base unit and a bigger one of [ratio] base units (the base one the default), each with its price. */
    private fun addGoodsOfTwoUnits(name: String, stock: String, base: Pair<String, String>, big: Pair<String, String>, ratio: Int) {
        // Only the base unit carries the opening stock; the big unit's ratio is in base units.
        val units = arrayListOf(
            ProductUnitBean(unitName = base.first, ratio = "1", isBaseUnit = 1, isDefault = 1, isSale = 1, isPrice = 1, unitSalePrice = base.second, stockNum = stock),
            ProductUnitBean(unitName = big.first, ratio = "$ratio", isBaseUnit = 0, isDefault = 0, isSale = 1, isPrice = 1, unitSalePrice = big.second))
        MyRetrofit.create.addProduct(SimpleGoodsAddForm(name = name, isEnable = 1,
            simpleGoodsSkuAOS = arrayListOf(ProductSkuBean(simpleGoodsUnitAOS = units)))).blockingFirst()
    }

    /** A picture of a Code 128 barcode of [code], as a camera would see it. */
    private fun barcode(code: String): Bitmap {
        val bits = MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 600, 200)
        // Pixel i maps to x = i % width and y = i / width, row by row as createBitmap expects; set
        // bits are black.
        val pixels = IntArray(bits.width * bits.height) { if (bits[it % bits.width, it / bits.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, bits.width, bits.height, Bitmap.Config.ARGB_8888)
    }

    /** A shop registered for [phone], its owner logged in as the app keeps it. */
    fun openShop(phone: String, shop: String): Store.Employee {
        // Starts the backend (or gets the one running) for its store, so a test that never starts
        // it still works.
        val store = TestBackend.start().store
        TestBackend.registerShop(phone, shop)
        // single() fails unless registration made exactly one employee for the account.
        val boss = store.employeesOf(store.accountByPhone(phone)).single()
        // The store's session gives the tokens kept by MUserManager; the saved user info carries
        // the tenant whose goods and orders the tests filter on.
        val session = store.open(boss)
        MUserManager.refreshTokenInfo(session.refreshToken, session.token)
        MUserManager.saveUseInfo(UserInfoBean(tenantId = boss.tenantId, tenantName = shop, userId = boss.id,
            userName = boss.name, superEmployee = boss.superEmployee))
        return boss
    }

    /**
     * Waits for the first visible order-tab fragment among the main screen's child fragments; a
     * hidden one is skipped.
     */
    fun orderTab(main: SimpleMainActivity): SimpleSaleOrderPlaceOrderFragment<*> = waitFor("the order tab") {
        main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .firstOrNull { it is SimpleSaleOrderPlaceOrderFragment<*> && it.isVisible } as SimpleSaleOrderPlaceOrderFragment<*>?
    }

    /** Picks goods in the goods picker the tab opens, tapping + as often as each count, and brings them to the tab. */
    fun pick(tab: SimpleSaleOrderPlaceOrderFragment<*>, vararg counts: Pair<String, Int>) {
        tap(tab.requireView().findViewById(R.id.tv_add))
        pickInPicker(*counts)
        // The wait counts lines with a goods name, so each name in counts must differ for it to
        // end.
        waitUntil("the lines on the order") { tab.orderDetail.orderDetailList.orEmpty().count { !it.goodsName.isNullOrEmpty() } == counts.size }
    }

    /** In the goods picker just opened, taps + on each of the goods as often as its count, and confirms. */
    fun pickInPicker(vararg counts: Pair<String, Int>) {
        val picker = next(ProductSearchActivity::class.java).get()
        val list = picker.findViewById<RecyclerView>(R.id.rv_list)
        // itemNamed is retried until it finds each name without throwing, so the list must hold
        // all the goods before any tap.
        waitUntil("the goods in the picker") { runCatching { counts.forEach { itemNamed(list, it.first) } }.isSuccess }
        // Each tap on a row's btn_add adds one, so the count is the number of taps.
        counts.forEach { (name, count) -> repeat(count) { tap(itemNamed(list, name).findViewById(R.id.btn_add)) } }
        tap(picker.findViewById(R.id.btn_ok))
    }

    /** Takes the one order of the held-order list just opened back into the order page, which shows it on resuming. */
    fun takeBackHeld(main: ActivityController<SimpleMainActivity>) {
        // The held list must be the next started activity, opened by the caller's tap.
        val heldList = next(SimpleGdOrderActivity::class.java)
        val list = heldList.get().findViewById<RecyclerView>(R.id.rv_list)
        // Exactly one held order must be listed.
        waitUntil("the held order listed") { (list.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        rows(list)[0].performClick()
        // A confirmation dialog, if one is showing, is accepted.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.btn_ok)?.let { tap(it) }
        waitUntil("the held list closed") { heldList.get().isFinishing }
        // Pausing and resuming the main screen makes the order page load the taken-back order.
        main.pause().resume()
    }

    /** Takes the tab's order to checkout and pays it with the first payment type. */
    fun checkOut(tab: SimpleSaleOrderPlaceOrderFragment<*>) {
        tap(tab.requireView().findViewById(R.id.btn_ok))
        // peekNextStartedActivity leaves the intent queued, so next() below still finds checkout;
        // checkout only starts once the stock and unit checks pass.
        waitUntil("checkout, after the checks") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val checkout = next(SimpleOrderPayCenterActivity::class.java).get()
        val payTypes = checkout.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the payment types") { (payTypes.adapter?.itemCount ?: 0) > 0 }
        // Tapping tv_payN on the first payment type pays the full amount due, as the first test's
        // paid total shows.
        tap(rows(payTypes)[0].findViewById<TextView>(R.id.tv_payN))
        tap(checkout.findViewById(R.id.btn_ok))
    }

    /** Goods of one unit with its price and opening stock (and cost price, barcode), made through the goods API. */
    fun addGoods(name: String, price: String, stock: String, cost: String? = null, barcode: String? = null) {
        // The single unit 斤 is base and default with ratio 1, so its stock and counts match one
        // for one; the cost price goes on the sku and the barcode on the goods.
        val unit = ProductUnitBean(unitName = "斤", ratio = "1", isBaseUnit = 1, isDefault = 1, isSale = 1, isPrice = 1,
            unitSalePrice = price, stockNum = stock)
        MyRetrofit.create.addProduct(SimpleGoodsAddForm(name = name, isEnable = 1, goodsBarCode = barcode,
            simpleGoodsSkuAOS = arrayListOf(ProductSkuBean(costPrice = cost, simpleGoodsUnitAOS = arrayListOf(unit))))).blockingFirst()
    }
}
