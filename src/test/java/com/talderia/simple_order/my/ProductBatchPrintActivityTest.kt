package com.talderia.simple_order.my

import android.widget.CheckBox
import android.widget.TextView
import com.talderia.simple_order.R
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 35: goods chosen for labels in the list come to the label screen of a shop that prints per spec, a label each. */
@RunWith(RobolectricTestRunner::class)
class ProductBatchPrintActivityTest {

    @Test
    fun goodsChosenForLabelsComeToTheLabelScreen() {
        val list = goodsListWith("13913000008", "货八号店", "面包", "蛋糕", rules = mapOf("multi_spec_flag" to "1")).get()
        tap(list.findViewById(R.id.tv_batch_print))
        list.findViewById<CheckBox>(R.id.cb_all_select).isChecked = true
        tap(list.findViewById(R.id.btn_batch))
        val labels = next(ProductBatchPrintActivity::class.java).get()
        waitUntil("a label for each goods") { labels.findViewById<TextView>(R.id.tv_confirm).text.toString() == "确认打印（2）" }
    }
}
