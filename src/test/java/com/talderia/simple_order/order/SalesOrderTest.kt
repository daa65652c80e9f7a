package com.talderia.simple_order.order

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.UserInfoBean
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.form.ProductSkuBean
import com.talderia.simple_order.form.SimpleGoodsAddForm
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
import org.robolectric.shadows.ShadowDialog
import server.Store
import java.math.BigDecimal

/** Job 11: a sales order of goods picked on the order tab, paid at checkout, is stored with its total and takes its goods from stock. */
@RunWith(RobolectricTestRunner::class)
class SalesOrderTest {

    @Test
    fun aSalesOrderOfTwoGoodsIsStoredWithItsTotalAndLowersTheirStock() {
        val backend = TestBackend.start()
        val boss = openShop("13915000001", "单一号店")
        addGoods("苹果", "6", "50")
        addGoods("香蕉", "4", "30")
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = orderTab(main.get())
        pick(tab, "苹果" to 2, "香蕉" to 3)

        tap(tab.requireView().findViewById(R.id.btn_ok))
        waitUntil("checkout, after the checks") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val checkout = next(SimpleOrderPayCenterActivity::class.java).get()
        val payTypes = checkout.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the payment types") { (payTypes.adapter?.itemCount ?: 0) > 0 }
        tap(rows(payTypes)[0].findViewById<TextView>(R.id.tv_payN))
        tap(checkout.findViewById(R.id.btn_ok))

        val order = waitFor("the stored order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId && !it.held } }
        assertEquals(listOf("苹果" to 2.0, "香蕉" to 3.0), order.lines.map { it["goodsName"].asString to it["num"].asDouble })
        assertEquals(BigDecimal("24.00"), order.realAmount)
        assertEquals(BigDecimal("24"), order.paidAmount.stripTrailingZeros())
        val stock = backend.goods.goods.values.filter { it.tenantId == boss.tenantId }.associate { it.name to it.skus[0].stock.toInt() }
        assertEquals(mapOf("苹果" to 48, "香蕉" to 27), stock)
    }

    /** Job 13: an order held on the order tab is listed among the held orders and taken back into the tab from there. */
    @Test
    fun anOrderHeldOnTheTabIsListedAndTakenBackIntoIt() {
        val backend = TestBackend.start()
        val boss = openShop("13915000002", "单二号店")
        addGoods("橙子", "5", "20")
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
        val tab = orderTab(main.get())
        pick(tab, "橙子" to 2)
        tap(tab.requireView().findViewById(R.id.tv_save))
        val held = waitFor("the held order") { backend.orders.orders.values.firstOrNull { it.tenantId == boss.tenantId && it.held } }
        waitUntil("the tab emptied") { tab.orderDetail.orderDetailList.orEmpty().none { !it.goodsName.isNullOrEmpty() } }
        assertEquals(20, backend.goods.goods.values.single { it.tenantId == boss.tenantId }.skus[0].stock.toInt())

        tap(tab.requireView().findViewById(R.id.tv_gd))
        val heldList = next(SimpleGdOrderActivity::class.java)
        val list = heldList.get().findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the held order listed") { (list.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        rows(list)[0].performClick()
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.btn_ok)?.let { tap(it) }
        waitUntil("the held list closed") { heldList.get().isFinishing }
        main.pause().resume()
        waitUntil("the held order back on the tab") {
            tab.orderDetail.orderDetailList.orEmpty().filter { !it.goodsName.isNullOrEmpty() }.map { it.goodsName to it.num?.toDouble() } == listOf("橙子" to 2.0)
        }
        assertEquals(held.id, tab.orderDetail.hangupOrderId)
    }

    /** A shop registered for [phone], its owner logged in as the app keeps it. */
    fun openShop(phone: String, shop: String): Store.Employee {
        val store = TestBackend.start().store
        TestBackend.registerShop(phone, shop)
        val boss = store.employeesOf(store.accountByPhone(phone)).single()
        val session = store.open(boss)
        MUserManager.refreshTokenInfo(session.refreshToken, session.token)
        MUserManager.saveUseInfo(UserInfoBean(tenantId = boss.tenantId, tenantName = shop, userId = boss.id,
            userName = boss.name, superEmployee = boss.superEmployee))
        return boss
    }

    fun orderTab(main: SimpleMainActivity): SimpleSaleOrderPlaceOrderFragment<*> = waitFor("the order tab") {
        main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .firstOrNull { it is SimpleSaleOrderPlaceOrderFragment<*> && it.isVisible } as SimpleSaleOrderPlaceOrderFragment<*>?
    }

    /** Picks goods in the goods picker the tab opens, tapping + as often as each count, and brings them to the tab. */
    fun pick(tab: SimpleSaleOrderPlaceOrderFragment<*>, vararg counts: Pair<String, Int>) {
        tap(tab.requireView().findViewById(R.id.tv_add))
        val picker = next(ProductSearchActivity::class.java).get()
        val list = picker.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the goods in the picker") { runCatching { counts.forEach { itemNamed(list, it.first) } }.isSuccess }
        counts.forEach { (name, count) -> repeat(count) { tap(itemNamed(list, name).findViewById(R.id.btn_add)) } }
        tap(picker.findViewById(R.id.btn_ok))
        waitUntil("the lines on the order") { tab.orderDetail.orderDetailList.orEmpty().count { !it.goodsName.isNullOrEmpty() } == counts.size }
    }

    /** Goods of one unit with its price and opening stock, made through the goods API. */
    fun addGoods(name: String, price: String, stock: String) {
        val unit = ProductUnitBean(unitName = "斤", ratio = "1", isBaseUnit = 1, isDefault = 1, isSale = 1, isPrice = 1,
            unitSalePrice = price, stockNum = stock)
        MyRetrofit.create.addProduct(SimpleGoodsAddForm(name = name, isEnable = 1,
            simpleGoodsSkuAOS = arrayListOf(ProductSkuBean(simpleGoodsUnitAOS = arrayListOf(unit))))).blockingFirst()
    }
}
