package com.talderia.simple_order.order.ai

import android.widget.EditText
import com.talderia.core.view.NoScrollViewPager
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.waitForMessage
import com.talderia.simple_order.order.SalesOrderTest
import com.talderia.simple_order.order.SimpleSaleOrderPlaceOrderFragment
import com.talderia.simple_order.testing.loginNewShop
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 14: AI order entry by text, opened from the order tab; its lines come back to the order. */
@RunWith(RobolectricTestRunner::class)
class AiOrderTest {

    @Test
    fun aTextInTheAiTextTabAddsItsLineToTheOrder() {
        val (tab, ai) = aiTextTab("13970000001", "智能一号店")
        send(ai, "2 斤 苹果")
        waitUntil("the AI screen closed") { ai.isFinishing }
        waitUntil("the line on the order") { lines(tab).isNotEmpty() }
        assertEquals(listOf(Triple("苹果", 2.0, "斤")), lines(tab))
    }

    /** A text that names none of the shop's goods gives no line, and the screen says so. */
    @Test
    fun aTextNamingNoStoredGoodsGivesNoLine() {
        val (tab, ai) = aiTextTab("13970000002", "智能二号店")
        send(ai, "3 斤 榴莲")
        waitForMessage("未能提取到相关商品信息")
        assertFalse(ai.isFinishing)
        assertEquals(emptyList<Any>(), lines(tab))
    }

    /** With the quantity filter set on the AI screen to leave out lines without a quantity, such a line of the text is left out. */
    @Test
    fun theQuantityFilterSetOnTheAiScreenLeavesOutALineWithoutAQuantity() {
        val (tab, ai) = aiTextTab("13970000003", "智能三号店", "苹果", "香蕉")
        tap(ai.findViewById(R.id.iv_setting))
        waitUntil("the filter settings") { ShadowDialog.getLatestDialog() is AiOrderCountFilterDialog }
        val filter = ShadowDialog.getLatestDialog()
        tap(filter.findViewById(R.id.cb_switch))
        tap(filter.findViewById(R.id.cb_empty))
        tap(filter.findViewById(R.id.btn_ok))
        waitUntil("the filter saved") { !filter.isShowing }
        send(ai, "苹果，香蕉3斤")
        waitUntil("the AI screen closed") { ai.isFinishing }
        waitUntil("the line on the order") { lines(tab).isNotEmpty() }
        assertEquals(listOf(Triple("香蕉", 3.0, "斤")), lines(tab))
    }

    /** A text typed and then deleted by hand is not offered again when the AI screen is opened anew. */
    @Test
    fun aTextDeletedByHandIsNotShownAgainOnTheReopenedAiScreen() {
        val (tab, ai) = aiTextTab("13970000004", "智能四号店")
        ai.findViewById<EditText>(R.id.et_text_input).setText("2 斤 苹果")
        ai.findViewById<EditText>(R.id.et_text_input).setText("")
        ai.finish()
        assertEquals("", openAiText(tab).findViewById<EditText>(R.id.et_text_input).text.toString())
    }

    /** A shop with [goods] (苹果 unless named), its owner logged in; the order tab, and the AI screen opened from it on its text tab. */
    private fun aiTextTab(phone: String, shop: String, vararg goods: String = arrayOf("苹果")): Pair<SimpleSaleOrderPlaceOrderFragment<*>, AiOrderActivity> {
        loginNewShop(phone, shop)
        val order = SalesOrderTest()
        goods.forEach { order.addGoods(it, "6", "50") }
        val tab = order.orderTab(Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get())
        return tab to openAiText(tab)
    }

    /** The AI screen opened from the order [tab], on its text tab. */
    private fun openAiText(tab: SimpleSaleOrderPlaceOrderFragment<*>): AiOrderActivity {
        tap(tab.requireView().findViewById(R.id.tv_ai))
        val ai = next(AiOrderActivity::class.java).get()
        val pager = ai.findViewById<NoScrollViewPager>(R.id.view_pager)
        waitUntil("the AI pages") { pager.adapter != null }
        tap(ai.findViewById(R.id.tab_text))
        waitUntil("the text page") { pager.currentItem == 2 && ai.findViewById<EditText>(R.id.et_text_input) != null }
        return ai
    }

    private fun send(ai: AiOrderActivity, text: String) {
        ai.findViewById<EditText>(R.id.et_text_input).setText(text)
        tap(ai.findViewById(R.id.btn_confirm))
    }

    private fun lines(tab: SimpleSaleOrderPlaceOrderFragment<*>) = tab.orderDetail.orderDetailList.orEmpty()
        .filter { !it.goodsName.isNullOrEmpty() }.map { Triple(it.goodsName, it.num?.toDouble(), it.unitName) }
}
