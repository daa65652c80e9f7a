/*
 * Registers a shop selling apples through the app's API, then saves sales and a purchase directly
 * through the API instead of through the screens. One sale is moved to yesterday in the backend,
 * and the test reads the main screen's statistics tab for today and for yesterday before following
 * the sales card to its web report. A second test logs in a staff member whose role holds only the
 * statistics permission and checks that the cost figures are hidden. shopWithApples sets good,
 * which line uses for every order line, so it must run first in each test.
 */
package com.talderia.simple_order.statistics

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.OrderProductBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.core.h5.H5Activity
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.data.StaffBean
import com.talderia.simple_order.form.ProductSkuBean
import com.talderia.simple_order.form.SimpleGoodsAddForm
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.logIn
import com.talderia.simple_order.testing.loginNewShop
import com.talderia.simple_order.testing.keepTab
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.Goods
import java.net.URL
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Job 27: the statistics tab shows the chosen period's sales, profit, money in and out and purchases, computed from the shop's orders. */
@RunWith(RobolectricTestRunner::class)
class StatisticsTest {

    private lateinit var good: Goods.Good

    /** a shop of [phone]'s, its owner logged in, selling apples at 6 that cost 4 */
    private fun shopWithApples(phone: String) {
        // The one SKU has cost 4 and sale price 6 per 斤, with a unit ratio of 1. The single good
        // of the tenant is then read back from the backend.
        val boss = loginNewShop(phone, "统计小店")
        MyRetrofit.create.addProduct(SimpleGoodsAddForm(name = "苹果", isEnable = 1, simpleGoodsSkuAOS = arrayListOf(
            ProductSkuBean(costPrice = "4", simpleGoodsUnitAOS = arrayListOf(ProductUnitBean(unitName = "斤", ratio = "1",
                isBaseUnit = 1, isDefault = 1, isSale = 1, isPrice = 1, unitSalePrice = "6", stockNum = "100")))))).blockingFirst()
        good = TestBackend.start().goods.goods.values.single { it.tenantId == boss.employee.tenantId }
    }

    /**
     * One order line of num 斤 at price on the good's first SKU.
     */
    private fun line(num: String, price: String) = arrayListOf(OrderProductBean(goodsId = good.id, goodsName = good.name,
        skuId = good.skus[0].id, unitName = "斤", num = num, unitPrice = price))

    /** a sales order of [num] 斤 at 6 as checkout saves it (SalesOrderTest makes one on the screens) */
    private fun sell(num: String, paid: String) = MyRetrofit.create.orderSaveForSales("/simple/order/add", SimpleOrderRequestBean(
        orderDetailList = line(num, "6"), orderChargeDetailList = arrayListOf(OrderChargeItem(amount = paid))), null).blockingFirst()

    /** the main screen's statistics tab, once its sales title reads [salesCount] */
    private fun statisticsTab(salesCount: String): View {
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        // Waits until the user's report permission has been loaded before opening the tab.
        waitUntil("the user's functions") { MpsUtils.hasPermissionCheck("appReport_400001") }
        var tab: StatisticsNewFragment? = null
        waitUntil("the statistics tab") {
            keepTab(main.findViewById(R.id.rb_statistics))
            tab = main.supportFragmentManager.fragments.filterIsInstance<StatisticsNewFragment>().firstOrNull { it.isVisible }
            // The check passes only once the sales title shows the expected order count, so the
            // figures read afterwards belong to that set of orders.
            tab?.requireView()?.findViewById<TextView>(R.id.tv_sales_title_count)?.text == salesCount
        }
        return tab!!.requireView()
    }

    @Test
    fun theTabShowsThePeriodsSalesProfitAndPurchasesAndOpensTheirReport() {
        val backend = TestBackend.start()
        shopWithApples("13932000001")
        sell("2", "12")
        sell("3", "")
        val yesterdays = sell("4", "").data!!.id
        // Back-dates this sale's creation time by one day in the backend's format, so it counts as
        // yesterday's sale rather than today's.
        backend.orders.orders[yesterdays]!!.gmtCreate =
            LocalDateTime.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // A purchase of 10 斤 at 4, paid 40 in one charge.
        MyRetrofit.create.orderSaveForPurchase("/simple/simplePurchaseInfo/add", SimpleOrderRequestBean(
            addPurchaseGoodsList = line("10", "4"), purchaseChargeDetailAoList = arrayListOf(OrderChargeItem(amount = "40"))), null).blockingFirst()

        val view = statisticsTab("( 共2笔 )")
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        fun metric(card: Int) = view.findViewById<View>(card).findViewById<TextView>(R.id.tv_metric_value).text.toString()
        // today's two sales of 5 斤 at 6, each costing 4; yesterday's sale left out
        assertEquals(30.0, text(R.id.tv_sales_amount).toDouble(), 0.001)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.card_gross_profit).visibility)
        assertEquals(10.0, metric(R.id.card_gross_profit).toDouble(), 0.001)
        assertEquals("33.33 %", metric(R.id.card_profit_rate))
        assertEquals(5.0, metric(R.id.card_sale_count).toDouble(), 0.001)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cl_purchase_section).visibility)
        assertEquals("( 共1笔 )", text(R.id.tv_purchase_section_count))
        assertEquals(40.0, text(R.id.tv_purchase_cost).toDouble(), 0.001)
        assertEquals("总收款 ( 共1笔 )", text(R.id.tv_income_title))
        assertEquals(12.0, text(R.id.tv_income_value).toDouble(), 0.001)
        assertEquals(40.0, text(R.id.tv_expense_value).toDouble(), 0.001)
        assertEquals("欠款", text(R.id.tv_balance_label))

        tap(view.findViewById(R.id.tv_filter_yesterday))
        waitUntil("yesterday's figures") { text(R.id.tv_sales_title_count) == "( 共1笔 )" }
        // Yesterday's one sale of 4 斤 at 6 comes to 24. Its cost of 16 leaves a profit of 8, and
        // no purchase falls on that day.
        assertEquals(24.0, text(R.id.tv_sales_amount).toDouble(), 0.001)
        assertEquals(8.0, metric(R.id.card_gross_profit).toDouble(), 0.001)
        assertEquals("( 共0笔 )", text(R.id.tv_purchase_section_count))

        tap(view.findViewById(R.id.cl_sales_card))
        // The card's tap records an H5Activity start, which is then built from that intent.
        val toReport = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(H5Activity::class.java.name, toReport.component?.className)
        val h5 = Robolectric.buildActivity(H5Activity::class.java, toReport).setup().get()
        // The WebView is the first child of the fragment's content frame.
        val web = h5.h5Fragment!!.requireView().findViewById<FrameLayout>(R.id.fl_content_h5).getChildAt(0) as WebView
        val yesterday = LocalDate.now().minusDays(1)
        // The report URL carries the filter chosen last, yesterday, and that day's start and end
        // times.
        assertTrue(web.url, web.url.startsWith(backend.url() + "/data.html#/sales-statistics?timeType=yesterday&startTime=$yesterday 00:00:00&endTime=$yesterday 23:59:59&"))
        // Fetching the URL from the backend returns the report page.
        assertTrue(URL(web.url).readText().contains("<h1>经营数据</h1>"))
    }

    /** The cost figures are the role's to show: a staff member whose role holds the statistics but no cost price sees sales without profit or purchases. */
    @Test
    fun aStaffMemberWithoutTheCostPriceSeesNoProfitNorPurchases() {
        shopWithApples("13932000002")
        sell("2", "")
        // The role holds only the report permission and no sensitive codes, so this staff member
        // may see the statistics but not cost figures.
        val roleId = MyRetrofit.create.addRolePermission(hashMapOf("roleName" to "看数据", "urlResourceIds" to
            arrayListOf("appReport_400001"), "sensitiveCodes" to arrayListOf<String>())).blockingFirst()
        MyRetrofit.create.addStaff(StaffBean(roleIds = arrayListOf(roleId), realName = "小李", phone = "13932000003",
            isAuthLogin = true)).blockingFirst()
        logIn("13932000003")

        val view = statisticsTab("( 共1笔 )")
        // The one sale of 2 斤 at 6 shows as 12, while the profit cards and the purchase section
        // are gone.
        assertEquals(12.0, view.findViewById<TextView>(R.id.tv_sales_amount).text.toString().toDouble(), 0.001)
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(R.id.card_gross_profit, R.id.card_profit_rate,
            R.id.cl_purchase_section).map { view.findViewById<View>(it).visibility })
    }
}
