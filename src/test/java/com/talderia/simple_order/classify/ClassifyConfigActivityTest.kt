/*
 * Follows one category across screens in a single shop. It is created on ClassifyConfigActivity,
 * chosen for new goods in SimpleGoodsAddActivity, and its deletion is refused while those goods
 * use it. The screens are opened from the goods management screen through helpers from the my
 * package, and the backend's goods store is read to check what was saved. The config screen stays
 * open while the editor is used, so its list is checked again after the deletion attempt.
 */
package com.talderia.simple_order.classify

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderia.core.data.ClassifyData
import com.talderia.simple_order.R
import com.talderia.simple_order.my.SimpleGoodsAddActivity
import com.talderia.simple_order.my.itemNamed
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.openGoodsManage
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.save
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.my.waitLoaded
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 33: a category made on the category screen, given to goods in the editor, and kept while goods use it. */
@RunWith(RobolectricTestRunner::class)
class ClassifyConfigActivityTest {

    @Test
    fun aCategoryMadeThereIsGivenToGoodsAndNotDeletedWhileUsed() {
        val manage = openGoodsManage("13913000003", "货三号店").get()
        tap(manage.findViewById(R.id.tv_right))
        tap(manage.findViewById(R.id.tv_classify_config))
        // next builds the activity that the previous tap started, and waitLoaded is awaited before
        // the add button is used.
        val config = next(ClassifyConfigActivity::class.java).get()
        waitLoaded()
        tap(config.findViewById(R.id.tv_add))
        ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.et_classify_name).setText("饮料")
            tap(findViewById(R.id.tv_ensure))
        }
        val list = config.findViewById<RecyclerView>(R.id.rv_list)
        // The adapter's data is searched, not the rows on screen. Each item is cast to
        // ClassifyData, so any other item type would fail the cast.
        waitUntil("the new category") { (list.adapter as FirstLevelClassifyAdapter1).data.any { (it as ClassifyData).name == "饮料" } }

        tap(manage.findViewById(R.id.btn_add))
        val editor = next(SimpleGoodsAddActivity::class.java).get()
        editor.findViewById<EditText>(R.id.et_name).setText("橙汁")
        // The first unit row's name is filled before the category is chosen.
        rows(editor.findViewById(R.id.rv_unit))[0].findViewById<EditText>(R.id.et_unit_name).setText("瓶")
        tap(editor.findViewById(R.id.tv_classify))
        // Of the dialogs shown, only the one holding tv_add_classify is the chooser, and waitFor
        // returns it once it exists.
        val chooser = waitFor("the category chooser") { ShadowDialog.getLatestDialog()?.takeIf { it.findViewById<View>(R.id.tv_add_classify) != null } }
        tap(itemNamed(chooser.findViewById(R.id.rv_list), "饮料").findViewById(R.id.ll_first_level_item))
        tap(chooser.findViewById(R.id.tv_ensure))
        assertEquals("饮料", editor.findViewById<TextView>(R.id.tv_classify).text.toString())
        save(editor)
        val goods = TestBackend.start().goods
        // The category is matched on both its name and the tenant of the saved goods, so a
        // same-named category from another shop on the same backend is not picked. single fails on
        // zero matches or on two.
        val drinks = goods.categories.values.single { it.name == "饮料" && it.tenantId == goods.goods.values.single { g -> g.name == "橙汁" }.tenantId }
        // The goods carry exactly that one category id and no others.
        assertEquals(listOf(drinks.id), goods.goods.values.single { it.name == "橙汁" }.categoryIds)

        tap(itemNamed(list, "饮料").findViewById(R.id.iv_first_level_delete))
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("请确认是否继续删除", confirm.findViewById<TextView>(R.id.tv_msg)?.text?.toString())
        tap(confirm.findViewById(R.id.btn_ok))
        waitLoaded()
        // After the confirm and the reload, the stored category still equals the record read
        // before the deletion.
        assertEquals(drinks, goods.categories[drinks.id])   // refused while goods use it
        // The reloaded config list still holds that category and only it.
        assertEquals(listOf("饮料"), (list.adapter as FirstLevelClassifyAdapter1).data.map { (it as ClassifyData).name })
    }
}
