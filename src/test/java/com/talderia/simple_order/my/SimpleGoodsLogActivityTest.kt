/*
 * Adds one goods, reopens it in the editor, adjusts its stock in the adjustment dialog with a
 * remark, saves, and checks the stock log tab. editGoods reloads the management list by pausing
 * and resuming it, waits for the named goods, taps its edit icon and waits until the editor shows
 * the loaded name, so later steps see loaded data.
 */
package com.talderia.simple_order.my

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talderia.simple_order.R
import com.talderia.simple_order.data.StockLogBean
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 31's stock adjustment and log: stock adjusted in the editor with a remark shows in the goods' stock log. */
@RunWith(RobolectricTestRunner::class)
class SimpleGoodsLogActivityTest {

    @Test
    fun aStockAdjustmentShowsInTheStockLog() {
        val manage = openGoodsManage("13913000005", "货五号店")
        addGoods(manage.get(), "矿泉水", "瓶", "2", "10")
        val editor = editGoods(manage, "矿泉水")
        tap(editor.findViewById(R.id.tv_stock_adjust))
        ShadowDialog.getLatestDialog().apply {
            // The first unit row's plus leads to number entry; keying 5 and confirming adds 5 to
            // the 10 in stock, giving the 15 checked below.
            tap(rows(findViewById(R.id.rv_unit_list))[0].findViewById(R.id.iv_add_num))
            tap(findViewById(R.id.tv_number_five))
            tap(findViewById(R.id.tv_keyboard_ensure))
            findViewById<EditText>(R.id.et_remark).setText("盘点多出")
            tap(findViewById(R.id.tv_ensure))
        }
        assertEquals("库存 15瓶", editor.findViewById<TextView>(R.id.tv_stock).text.toString())
        save(editor)

        tap(editGoods(manage, "矿泉水").findViewById(R.id.tv_log))
        val log = next(SimpleGoodsLogActivity::class.java).get()
        val tabs = log.findViewById<TabLayout>(R.id.tablayout)
        // The second tab holds the stock log.
        tabs.getTabAt(1)!!.select()
        val stock = log.findViewById<RecyclerView>(R.id.rl_stock_log_list)
        // Two entries are expected; data[0] is read as the adjustment.
        waitUntil("the stock log") { (stock.adapter as StockLogAdapter).data.size == 2 }
        val adjustment = (stock.adapter as StockLogAdapter).data[0] as StockLogBean
        assertEquals("盘点多出", adjustment.content)
        // The change is 5 in the base unit and the stock after it is 10 + 5 = 15.
        assertEquals(5, adjustment.changeBaseNum)
        assertEquals(15, adjustment.realStockNum)
        // The row shows the change in the base unit, 5 bottles.
        assertEquals("5瓶", rows(stock)[0].findViewById<TextView>(R.id.tv_num).text.toString())
    }

    /** Opens the goods named [name] of the (reloaded) list in the editor, loaded. */
    private fun editGoods(manage: org.robolectric.android.controller.ActivityController<SimpleGoodsManageActivity<*>>, name: String): SimpleGoodsAddActivity {
        // Pausing and resuming the controller makes the list reload, as it does when the editor
        // returns.
        manage.pause().resume()
        val list = manage.get().findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the goods in the list") { (list.adapter as SimpleGoodsManageAdapter).data.any { it.goodsName == name } }
        tap(itemNamed(list, name).findViewById(R.id.iv_edit))
        val editor = next(SimpleGoodsAddActivity::class.java).get()
        waitUntil("the goods loaded") { editor.findViewById<EditText>(R.id.et_name).text.toString() == name }
        return editor
    }
}
