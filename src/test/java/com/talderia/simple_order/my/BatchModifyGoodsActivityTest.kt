/*
 * Covers a batch category change across the goods screens. goodsListWith sets up a shop with two
 * goods, and the test selects all of them and opens the batch screens. It then creates a category
 * from the chooser dialog, confirms it, and saves. Each screen is built with next() from the
 * started intent, dialogs are taken as ShadowDialog's latest, and the final checks read the
 * backend's goods store.
 */
package com.talderia.simple_order.my

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderia.simple_order.R
import com.talderia.simple_order.classify.FirstLevelClassifyAdapter2
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 32: all goods of the list, chosen for a batch change, are put in a category made on the way. */
@RunWith(RobolectricTestRunner::class)
class BatchModifyGoodsActivityTest {

    @Test
    fun goodsChosenTogetherArePutInANewCategory() {
        val list = goodsListWith("13913000007", "货七号店", "牛奶", "酸奶").get()
        tap(list.findViewById(R.id.tv_right))
        tap(list.findViewById(R.id.tv_batch_modify))
        // Selecting all must bring the count to 2, the number of goods added above.
        tap(list.findViewById(R.id.ll_batch_modify_all_checked))
        waitUntil("the count of all goods") { list.findViewById<TextView>(R.id.tv_batch_modify_quantity).text.toString() == "批量修改：2" }
        tap(list.findViewById(R.id.tv_batch_modify_quantity))
        val batch = next(BatchModifyGoodsActivity::class.java).get()
        tap(batch.findViewById(R.id.ll_classify))
        val target = next(BatchModifyGoodsNextActivity::class.java).get()
        tap(target.findViewById(R.id.ll_classify))
        // The chooser is the latest dialog that contains tv_add_classify, so any other dialog
        // shown first is not mistaken for it.
        val chooser = waitFor("the category chooser") { ShadowDialog.getLatestDialog()?.takeIf { it.findViewById<View>(R.id.tv_add_classify) != null } }
        tap(chooser.findViewById(R.id.tv_add_classify))
        // The latest dialog is now the add-category form opened from the chooser.
        ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.et_classify_name).setText("乳品")
            tap(findViewById(R.id.tv_ensure))
        }
        val store = TestBackend.start().goods
        waitUntil("the new category") { store.categories.values.any { it.name == "乳品" } }
        val tree = chooser.findViewById<RecyclerView>(R.id.rv_list).adapter as FirstLevelClassifyAdapter2
        // The new category must appear ticked in the chooser's tree before it is confirmed.
        waitUntil("it ticked") { tree.data.any { it.name == "乳品" && it.isSelectedLocal } }
        tap(chooser.findViewById(R.id.tv_ensure))
        // Confirming the chooser opens a further dialog, which btn_ok accepts.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        tap(target.findViewById(R.id.tv_save))
        val dairy = store.categories.values.single { it.name == "乳品" }.id
        val goods = store.goods.values.filter { it.name == "牛奶" || it.name == "酸奶" }
        // categoryIds must be exactly the new category, so goods that also stayed in another
        // category would fail.
        waitUntil("both in the category") { goods.all { it.categoryIds == listOf(dairy) } }
        assertEquals(2, goods.size)
    }
}
