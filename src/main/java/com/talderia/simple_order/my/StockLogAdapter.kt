/*
 * Fills a stock-log row from one StockLogBean: goods name, change amount with unit, storage,
 * content, receipt type, creation time and editor.
 */
package com.talderia.simple_order.my

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.simple_order.R
import com.talderia.simple_order.data.StockLogBean

class StockLogAdapter : BaseQuickAdapter<StockLogBean, BaseViewHolder>(R.layout.item_stock_log) {

    override fun convert(holder: BaseViewHolder, it: StockLogBean) {
        val tv_title1 = holder.getView<TextView>(R.id.tv_title1)
        val tv_storage = holder.getView<TextView>(R.id.tv_storage)
        val tv_content = holder.getView<TextView>(R.id.tv_content)
        val tv_type = holder.getView<TextView>(R.id.tv_type)
        val tv_num = holder.getView<TextView>(R.id.tv_num)
        val tv_time = holder.getView<TextView>(R.id.tv_time)
        val tv_person = holder.getView<TextView>(R.id.tv_person)
        val tv_remark = holder.getView<TextView>(R.id.tv_remark)
        // Every displayed field is assigned on each bind, so a recycled row never shows another
        // log's goods, change, storage, content, type, time or editor.
        tv_title1.text = it.goodsName
        // Number and unit are joined with no space, e.g. changeNum 5 and unit 箱 give 5箱.
        tv_num.text = "${it.changeNum}${it.changeUnitName}"
        tv_storage.text = it.storageName
        tv_content.text = it.content
        tv_type.text = it.receiptTypeStr
        tv_time.text = it.gmtCreate
        // The editor is shown behind the fixed 操作人： (operator) label.
        tv_person.text = "操作人：${it.editor}"
    }
}
