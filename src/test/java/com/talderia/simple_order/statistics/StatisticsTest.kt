package com.talderia.simple_order.statistics

import android.widget.RadioButton
import android.widget.TextView
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.OrderProductBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.form.ProductSkuBean
import com.talderia.simple_order.form.SimpleGoodsAddForm
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Job 27: the statistics tab shows the period's sales, profit and purchases computed from the shop's orders. */
@RunWith(RobolectricTestRunner::class)
class StatisticsTest {

    @Test
    fun theTabShowsTodaysSalesProfitAndPurchasesButNotAnEarlierOrder() {
        val backend = TestBackend.start()
        val boss = TestBackend.logInOwner("13917000001", "统计小店")
        MyRetrofit.create.addProduct(SimpleGoodsAddForm(name = "苹果", isEnable = 1, simpleGoodsSkuAOS = arrayListOf(
            ProductSkuBean(costPrice = "4", simpleGoodsUnitAOS = arrayListOf(ProductUnitBean(unitName = "斤", ratio = "1",
                isBaseUnit = 1, isDefault = 1, isSale = 1, isPrice = 1, unitSalePrice = "6", stockNum = "100")))))).blockingFirst()
        val good = backend.goods.goods.values.single { it.tenantId == boss.employee.tenantId }
        fun line(num: String, price: String) = arrayListOf(OrderProductBean(goodsId = good.id, goodsName = good.name,
            skuId = good.skus[0].id, unitName = "斤", num = num, unitPrice = price))
        fun sell(num: String) = MyRetrofit.create.orderSaveForSales("/simple/order/add", SimpleOrderRequestBean(
            orderDetailList = line(num, "6"), orderChargeDetailList = arrayListOf()), null).blockingFirst()
        sell("2")
        sell("3")
        val earlier = sell("5").data!!.id
        backend.orders.orders[earlier]!!.gmtCreate =
            LocalDateTime.now().minusDays(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        MyRetrofit.create.orderSaveForPurchase("/simple/simplePurchaseInfo/add", SimpleOrderRequestBean(
            addPurchaseGoodsList = line("10", "4"), purchaseChargeDetailAoList = arrayListOf(OrderChargeItem(amount = "40"))), null).blockingFirst()

        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        main.findViewById<RadioButton>(R.id.rb_statistics).performClick()
        var tab: StatisticsNewFragment? = null
        waitUntil("the statistics tab") {
            tab = main.supportFragmentManager.fragments.filterIsInstance<StatisticsNewFragment>().firstOrNull { it.isVisible }
            tab?.requireView()?.findViewById<TextView>(R.id.tv_sales_title_count)?.text == "( 共2笔 )"
        }
        val view = tab!!.requireView()
        fun metric(card: Int) = view.findViewById<android.view.View>(card).findViewById<TextView>(R.id.tv_metric_value).text.toString()
        assertEquals(30.0, view.findViewById<TextView>(R.id.tv_sales_amount).text.toString().toDouble(), 0.001)
        assertEquals(10.0, metric(R.id.card_gross_profit).toDouble(), 0.001)
        assertEquals("33.33 %", metric(R.id.card_profit_rate))
        assertEquals("( 共1笔 )", view.findViewById<TextView>(R.id.tv_purchase_section_count).text)
        assertEquals(40.0, view.findViewById<TextView>(R.id.tv_expense_value).text.toString().toDouble(), 0.001)
    }
}
