/*
 * Drives one order's detail screen through two shares in turn, first the ll_share_wx option and
 * then the copied link, and checks that the backend's share count for the order rises by one with
 * each. The order and its opening intent come from OrderDetailTest's helpers, which run against
 * TestBackend. later() advances the paused main looper while waitUntil polls, so animations and
 * posted work can finish. The second share has to wait in real time before the share button is
 * tapped again.
 */
package com.talderia.simple_order.order

import android.content.ClipboardManager
import android.os.Looper
import com.talderia.simple_order.R
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration

/** Job 20: an order made on the order tab, shared from its detail to WeChat (not installed) and by its link. */
@RunWith(RobolectricTestRunner::class)
class ShareOrderTest {
    private val orders = OrderDetailTest()

    @Test
    fun sharedFromTheDetailTheCopiedLinkLeadsToTheOrdersLinesAndTotal() {
        orders.openShop("13995000001", "分享一号店")
        val (order, opened) = orders.checkout("苹果" to 2, "香蕉" to 3)
        val detail = Robolectric.buildActivity(SimpleOrderDetailActivity::class.java, opened).setup().get()
        waitUntil("the detail") { detail.orderDetail != null }
        // The same shareCounts reference is polled after each share, expecting 1 after the first
        // and 2 after the link.
        val shares = TestBackend.start().orders.shareCounts
        tap(detail.findViewById(R.id.tv_share))
        repeat(5) { later() }   // the sheet slides in
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_wx))   // no WeChat here: the card goes nowhere, the share counts
        waitUntil("the WeChat share counted") { later(); shares[order.id] == 1 }
        // The card's picture is made while a popup shows. Once that popup has closed, the toast
        // check below tells whether making the picture failed.
        waitUntil("the card's picture made and sent") { later(); shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == false }
        assertNotEquals("生成图片失败", ShadowToast.getTextOfLatestToast())
        Thread.sleep(800)   // the sheet takes no second tap within 800 ms (real time)
        tap(detail.findViewById(R.id.tv_share))
        repeat(5) { later() }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_url))
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        waitUntil("the link copied") { later(); clipboard.primaryClip != null }
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The clip starts with a fixed prefix and the order number, and ends with a link after
        // 查看详情.
        assertTrue(text, text.startsWith("的销售单${order.no}，"))
        // The page is fetched over the network from the link as given. It must list both goods
        // with their counts and the total.
        val page = URL(text.substringAfter("查看详情")).readText()
        listOf("苹果 2", "香蕉 3", "合计: 25").forEach { assertTrue(page, page.contains(it)) }
        waitUntil("the link's share counted") { later(); shares[order.id] == 2 }
    }

    /**
     * Each call advances the main looper's clock by 100 ms and runs whatever falls due, so
     * repeat(5) gives the sheet 500 ms of simulated time.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
