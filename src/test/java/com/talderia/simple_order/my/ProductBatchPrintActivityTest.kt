/*
 * Covers label printing from the goods list: labelsOfTwoGoods makes a new shop with two goods and
 * multi_spec_flag set to 1, switches the list to batch print, ticks all and opens the label
 * screen, waiting until its confirm text counts two. The tests then check each row's stock text,
 * printing to a paired Bluetooth printer whose received text holds both names, printing after the
 * template in use changes from 40x30 to 50x30, and printing through a bound cloud box whose job
 * the backend records.
 */
package com.talderia.simple_order.my

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.print.BluetoothTagEditActivity
import com.talderia.simple_order.print.BluetoothTemplateListActivity
import com.talderia.simple_order.print.openPrintSettings
import com.talderia.simple_order.print.Received
import com.talderia.simple_order.print.bindBox
import com.talderia.simple_order.print.bindPairedPrinter
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 35: goods chosen for labels in the list come to the label screen of a shop that prints per spec, a label each with its stock. */
@RunWith(RobolectricTestRunner::class)
class ProductBatchPrintActivityTest {

    /** The label screen with 面包 and 蛋糕, both chosen in the goods list of a new shop that prints per spec. */
    private fun labelsOfTwoGoods(phone: String, shop: String): ProductBatchPrintActivity {
        val list = goodsListWith(phone, shop, "面包", "蛋糕", rules = mapOf("multi_spec_flag" to "1")).get()
        tap(list.findViewById(R.id.tv_batch_print))
        // Ticking select-all directly, not by tap, is what chooses every goods in the list here.
        list.findViewById<CheckBox>(R.id.cb_all_select).isChecked = true
        tap(list.findViewById(R.id.btn_batch))
        val labels = next(ProductBatchPrintActivity::class.java).get()
        // The count in the confirm text rises as labels load; 2 means both goods reached the
        // screen.
        waitUntil("a label for each goods") { labels.findViewById<TextView>(R.id.tv_confirm).text.toString() == "确认打印（2）" }
        return labels
    }

    @Test
    fun goodsChosenForLabelsComeToTheLabelScreen() {
        val rows = labelsOfTwoGoods("13931000001", "货标签店").findViewById<RecyclerView>(R.id.rv_list)
        for (name in listOf("面包", "蛋糕"))   // each with its stock as the backend counts it
            // Both goods show the same stock text, one piece each.
            assertEquals("剩：1件(1件)", itemNamed(rows, name).findViewById<TextView>(R.id.tv_stock).text.toString())
    }

    @Test
    fun labelsOfTwoGoodsPrintOnThePairedBluetoothPrinter() {
        val labels = labelsOfTwoGoods("13931000002", "蓝牙标签店")   // labels by the shop's code template, as a new shop has it
        // The capture of the paired printer's text is set up before the confirm tap so the print
        // lands in it.
        val received = Received(bindPairedPrinter(2))
        tap(labels.findViewById(R.id.tv_confirm))
        // The wait needs both the printed text and the success toast.
        waitUntil("the labels printed") { received.text().isNotEmpty() && ShadowToast.getTextOfLatestToast() == "打印成功" }
        // Each name is searched in quotes, so a name that is only part of another word does not
        // count.
        listOf("面包", "蛋糕").forEach { assertTrue(received.text(), received.text().contains("\"$it\"")) }
    }

    @Test
    fun labelsPrintByTheLabelTemplateInUse() {
        val labels = labelsOfTwoGoods("13931000003", "模板标签店")
        // The template list is reached from a fresh main activity's print settings, while the
        // label screen above stays open for printing afterwards.
        tap(openPrintSettings(Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()).findViewById(R.id.ll_bluetooth_template))
        val list = next(BluetoothTemplateListActivity::class.java).get().findViewById<RecyclerView>(R.id.rv_list)
        tap(waitFor("the labels' row") { list.adapter?.let { itemNamed(list, "标签") } }.findViewById(R.id.tv_edit))
        // the label template screen: those in use head the list, the others follow
        val tags = next(BluetoothTagEditActivity::class.java).get()
        val grid = tags.findViewById<RecyclerView>(R.id.recyclerview)
        val size = { row: View -> row.findViewById<TextView>(R.id.tv_size).text.toString() }
        // The grid's first row is a header holding a nested list of templates in use; rows after
        // it are the unused ones. The lambdas look them up anew on each call, so they see the grid
        // after each change.
        val head = { rows(grid).first().findViewById<RecyclerView>(R.id.rv_head) }
        val inUse = { rows(head()).map(size) }
        val others = { rows(grid).drop(1) }
        // Starting 50x30 makes both in use, 40x30 then 50x30; stopping 40x30 then leaves 50x30
        // alone, so the print can take its size only from 50x30.
        tap(waitFor("the 50x30 template") { others().firstOrNull { size(it) == "50x30" } }.findViewById(R.id.tv_start_tag))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        waitUntil("both in use") { inUse() == listOf("40x30", "50x30") }
        tap(rows(head()).first { size(it) == "40x30" }.findViewById(R.id.tv_stop_tag))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        waitUntil("50x30 alone in use") { inUse() == listOf("50x30") }

        val received = Received(bindPairedPrinter(2))
        tap(labels.findViewById(R.id.tv_confirm))
        waitUntil("the labels printed") { received.text().isNotEmpty() && ShadowToast.getTextOfLatestToast() == "打印成功" }
        // The printed text must carry the 50 by 30 mm size and no 40 size at all.
        assertTrue(received.text(), received.text().contains("SIZE 50 mm,30 mm") && !received.text().contains("SIZE 40"))
    }

    @Test
    fun labelsOfTwoGoodsPrintThroughTheCloudBoxOfTheStoreChosen() {
        val labels = labelsOfTwoGoods("13931000004", "云盒标签店")
        // The box is bound for goods labels before confirming, so the store dialog offers the one
        // bound store.
        bindBox("WSY002", "商品标签")
        tap(labels.findViewById(R.id.tv_confirm))
        // The store dialog is taken only once its list has exactly one row.
        val stores = waitFor("the stores with a box") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rv_list)?.takeIf { it.adapter?.itemCount == 1 } }
        tap(itemNamed(stores, "云盒标签店 (已绑定)"))
        waitUntil("the labels printed") { ShadowToast.getTextOfLatestToast() == "打印成功" }
        // The job is read from the backend's printing records; single requires exactly one job for
        // box WSY002.
        val job = TestBackend.start().printing.boxJobs.single { it["box"].asString == "WSY002" }
        listOf("面包", "蛋糕").forEach { assertTrue(job["content"].asString, job["content"].asString.contains("\"$it\"")) }
    }
}
