package com.talderia.simple_order.my

import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderia.simple_order.R
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 35: goods chosen for labels in the list come to the label screen of a shop that prints per spec, a label each with its stock. */
@RunWith(RobolectricTestRunner::class)
class ProductBatchPrintActivityTest {

    @Test
    fun goodsChosenForLabelsComeToTheLabelScreen() {
        val list = goodsListWith("13931000001", "货标签店", "面包", "蛋糕", rules = mapOf("multi_spec_flag" to "1")).get()
        tap(list.findViewById(R.id.tv_batch_print))
        list.findViewById<CheckBox>(R.id.cb_all_select).isChecked = true
        tap(list.findViewById(R.id.btn_batch))
        val labels = next(ProductBatchPrintActivity::class.java).get()
        waitUntil("a label for each goods") { labels.findViewById<TextView>(R.id.tv_confirm).text.toString() == "确认打印（2）" }
        val rows = labels.findViewById<RecyclerView>(R.id.rv_list)
        for (name in listOf("面包", "蛋糕"))   // each with its stock as the backend counts it
            assertEquals("剩：1件(1件)", itemNamed(rows, name).findViewById<TextView>(R.id.tv_stock).text.toString())
    }
}
