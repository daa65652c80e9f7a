package cn.synerel.dw.bluetoothprinterlib

import cn.synerel.dw.bluetoothprinterlib.velocity.RowTool
import com.talderia.core.data.SupplierBillDetail
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.PrintDataUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bill layout the print data rests on: column widths, long names wrapped and cut, rows of columns. */
@RunWith(RobolectricTestRunner::class)
class BillLayoutTest {

    @Test
    fun columnsFitTheirLongestCellAndLongTextWrapsOrIsCut() {
        val util = PrintDataUtil()
        val rows = listOf(SupplierBillDetail(goodsName = "可乐", num = "12"), SupplierBillDetail(goodsName = "冰红茶500ml", num = "3"))
        assertEquals(11, util.getMaxL("商品", rows) { it.goodsName })   // 3 Chinese characters count 2 each, then 5 letters
        assertEquals(4, util.getMaxL("数量", rows) { it.num })           // the title is the longest
        assertEquals(6, util.getMaxL("数量", "123456", rows) { it.num }) // the total is the longest

        val names = Array(6) { "商品名称很长的第${it}号" }   // 19 wide each: two fit on a 48-wide line
        val lines = util.setAutoWrap(names)
        assertEquals(3, lines.size)
        assertEquals("${names[0]}  ${names[1]}", lines[0])
        assertEquals("中文", MpsUtils.stringChineseFormat("中文ab", 4))

        val tool = RowTool()
        assertEquals("总数:3      总额:9元", tool.format("", "总数:3", "10", "0", "left", "总额:9元", "10", "0", "right"))
        assertEquals(" 可口|  12", tool.format("|", "可口可乐", "4", "1", "left", "12", "4", "0", "right"))
    }
}
