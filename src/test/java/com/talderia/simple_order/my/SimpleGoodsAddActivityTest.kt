/*
 * Adds goods through the goods editor opened from goods management and checks the list and the
 * backend. The first test fills a base unit, adds a second unit with a ratio, saves and reads back
 * the combined stock; the second taps save with fields missing and expects validation toasts and
 * nothing stored.
 */
package com.talderia.simple_order.my

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderia.simple_order.R
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 30-31: goods management from the Me tab; goods added and edited in the goods editor. */
@RunWith(RobolectricTestRunner::class)
class SimpleGoodsAddActivityTest {

    @Test
    fun goodsAddedWithTwoUnitsShowInTheListWithTheirStock() {
        val manage = openGoodsManage("13913000001", "货一号店")
        tap(manage.get().findViewById(R.id.btn_add))
        val editor = next(SimpleGoodsAddActivity::class.java).get()
        editor.findViewById<EditText>(R.id.et_name).setText("可乐")
        val units = editor.findViewById<RecyclerView>(R.id.rv_unit)
        // The unit list starts with one row, the base unit: 3 a bottle, 10 in stock.
        rows(units)[0].apply {
            findViewById<EditText>(R.id.et_unit_name).setText("瓶")
            findViewById<EditText>(R.id.et_price).setText("3")
            findViewById<EditText>(R.id.et_stock).setText("10")
        }
        tap(editor.findViewById(R.id.ll_add_unit))
        ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.et_new_unit_name).setText("箱")
            // A base number of 12 makes one box 12 bottles.
            findViewById<EditText>(R.id.et_base_num).setText("12")
            tap(findViewById(R.id.btn_ok))
        }
        // The box row's price is filled in: 3 a bottle times 12 gives 36.
        val box = rows(units)[1]
        assertEquals("36", box.findViewById<EditText>(R.id.et_price).text.toString())   // the base price times the ratio
        box.findViewById<EditText>(R.id.et_stock).setText("2")
        save(editor)

        manage.pause().resume()   // the list reloads on its return, as the editor asked
        val list = manage.get().findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the new goods in the list") { (list.adapter as SimpleGoodsManageAdapter).data.any { it.goodsName == "可乐" } }
        // single holds because the new shop has only this goods.
        val cola = (list.adapter as SimpleGoodsManageAdapter).data.single()
        assertEquals("34", cola.realStockNum)   // 10 bottles and 2 boxes of 12
        // The header total matches the one goods' stock, 34.
        waitUntil("the totals") { manage.get().findViewById<TextView>(R.id.tv_stock).text.toString() == "总库存 34" }
    }

    @Test
    fun goodsWithoutANameOrAUnitAreNotSaved() {
        val manage = openGoodsManage("13913000002", "货二号店")
        tap(manage.get().findViewById(R.id.btn_add))
        val editor = next(SimpleGoodsAddActivity::class.java).get()
        // With nothing filled, save stops at the name check; with the name filled, it stops at the
        // unit check, so the checks run in that order.
        tap(editor.findViewById(R.id.btn_save))
        assertEquals("请输入商品名称", ShadowToast.getTextOfLatestToast())
        editor.findViewById<EditText>(R.id.et_name).setText("雪碧")
        tap(editor.findViewById(R.id.btn_save))
        assertEquals("请输入单位", ShadowToast.getTextOfLatestToast())
        // No goods of that name is in the backend, so neither tap saved anything.
        assertTrue(TestBackend.start().goods.goods.values.none { it.name == "雪碧" })
    }
}
