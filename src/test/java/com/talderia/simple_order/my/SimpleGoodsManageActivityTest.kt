/*
 * Exercises batch actions in the goods management list: taking goods off the shelf in a batch, the
 * copies dialog of batch printing, and that ticks made before a cancel do not carry into a later
 * batch. Each test makes a new shop with named goods, enters a batch mode, selects rows, confirms
 * and then reads the goods the backend holds for that shop's tenant id.
 */
package com.talderia.simple_order.my

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.talderia.simple_order.R
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 30: goods taken off the shelf in a batch leave the list of goods on sale. */
@RunWith(RobolectricTestRunner::class)
class SimpleGoodsManageActivityTest {

    @Test
    fun goodsTakenOffTheShelfTogetherLeaveTheListOnSale() {
        val activity = goodsListWith("13913000006", "货六号店", "苹果", "香蕉").get()
        val adapter = activity.findViewById<RecyclerView>(R.id.rv_list).adapter as SimpleGoodsManageAdapter

        tap(activity.findViewById(R.id.tv_batch_unenable))
        val all = activity.findViewById<CheckBox>(R.id.cb_all_select)
        all.isChecked = true
        // The select-all box's text counts the chosen goods, so 2 means both rows are ticked.
        waitUntil("the count of goods on sale") { all.text.toString() == "已选 2" }
        tap(activity.findViewById(R.id.btn_batch))
        // The confirmation is kept so the notice after it can be told apart from it.
        val confirm = ShadowDialog.getLatestDialog()
        tap(confirm.findViewById(R.id.btn_ok))
        val store = TestBackend.start().store
        // The tenant id comes from the owner's one employee record and picks this shop's goods out
        // of all the backend holds.
        val shop = store.employeesOf(store.accountByPhone("13913000006")).single().tenantId
        // The filter runs once; the wait below re-reads isEnable on the objects it kept.
        val goods = TestBackend.start().goods.goods.values.filter { it.tenantId == shop }
        waitUntil("both off the shelf") { goods.all { it.isEnable == 0 } }
        // The notice is a dialog other than the confirmation, known by identity and by its single
        // button.
        waitUntil("the notice") { ShadowDialog.getLatestDialog().let { it !== confirm && it.findViewById<View>(R.id.btn_single) != null } }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_single))
        // After the notice closes, the list of goods on sale reloads without the two goods.
        waitUntil("the list of goods on sale emptied") { adapter.data.isEmpty() }
    }

    @Test
    fun theCopiesToPrintGoNoLowerThanNone() {
        val activity = goodsListWith("13913000008", "货八号店", "苹果").get()
        tap(activity.findViewById(R.id.tv_batch_print))
        val all = activity.findViewById<CheckBox>(R.id.cb_all_select)
        all.isChecked = true
        waitUntil("the goods chosen") { all.text.toString() == "已选 1" }
        tap(activity.findViewById(R.id.btn_batch))
        val copies = ShadowDialog.getLatestDialog()
        // Minus on an empty field leaves it empty, and OK with no count is refused with a toast.
        tap(copies.findViewById(R.id.btn_sub))   // the copies field is empty: nothing to take one from
        assertEquals("", copies.findViewById<EditText>(R.id.et_num).text.toString())
        tap(copies.findViewById(R.id.btn_ok))
        assertEquals("请设置打印数量", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun goodsTickedBeforeACancelAreNotTakenOffTheShelfLater() {
        val activity = goodsListWith("13913000011", "货十一号店", "梨", "桃").get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_list)

        tap(activity.findViewById(R.id.tv_batch_unenable))
        // waitLoaded after each mode change lets the list settle before a row is tapped.
        waitLoaded()
        tap(itemNamed(list, "梨").findViewById(R.id.cb_select))
        tap(activity.findViewById(R.id.tv_right))   // 取消
        waitLoaded()
        tap(activity.findViewById(R.id.tv_batch_unenable))
        waitLoaded()
        tap(itemNamed(list, "桃").findViewById(R.id.cb_select))
        tap(activity.findViewById(R.id.btn_batch))
        // Only the peach is ticked now; the pear ticked before the cancel must not go along.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        val store = TestBackend.start().store
        val shop = store.employeesOf(store.accountByPhone("13913000011")).single().tenantId
        val goods = TestBackend.start().goods.goods.values.filter { it.tenantId == shop }
        waitUntil("the peach off the shelf") { goods.single { it.name == "桃" }.isEnable == 0 }
        // 1 for the pear shows it stayed on sale.
        assertEquals(1, goods.single { it.name == "梨" }.isEnable)
    }
}
