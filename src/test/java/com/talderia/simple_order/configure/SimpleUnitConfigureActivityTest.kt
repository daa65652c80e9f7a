/*
 * Checks that a unit given to goods is listed on SimpleUnitConfigureActivity and that its deletion
 * is refused while goods use it. The goods are added through the management screen first, so the
 * unit exists before the unit screen opens.
 */
package com.talderia.simple_order.configure

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talderia.simple_order.R
import com.talderia.simple_order.my.addGoods
import com.talderia.simple_order.my.itemNamed
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.waitForMessage
import com.talderia.simple_order.my.openGoodsManage
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 34: the units goods were given are the shop's units; one in use is not deleted. */
@RunWith(RobolectricTestRunner::class)
class SimpleUnitConfigureActivityTest {

    @Test
    fun aUnitGivenToGoodsIsListedAndNotDeletedWhileUsed() {
        val manage = openGoodsManage("13913000004", "货四号店").get()
        // The goods are added before the unit screen opens, and their unit is the one the list
        // should show.
        addGoods(manage, "啤酒", "听", "5", "24")
        tap(manage.findViewById(R.id.tv_right))
        tap(manage.findViewById(R.id.tv_unit_config))
        val units = next(SimpleUnitConfigureActivity::class.java).get()
        val list = units.findViewById<RecyclerView>(R.id.rv_list)
        // The check is on the adapter's data count, which must be exactly 1.
        waitUntil("the unit") { (list.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        tap(itemNamed(list, "听").findViewById(R.id.iv_delete))
        // The deletion is confirmed, and the refusal message must appear after that.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        waitForMessage("该单位已被商品使用，不能删除")
    }
}
