/*
 * Turns a chosen print template into a local print config and submits the batch print tasks for
 * the given orders.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.SimpleListChoseWithSureDialog

/**
 * 本地打印模板选择
 */
internal class LocalPrintTemplateChooser(
    private val fragment: SimpleDistributionListFragment,
    private val ordersWithBills: List<SimpleDistributionBean>
) :
    SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
    override fun onItemClick(item: YunPrintTemplateData) {
        // A template without an id is passed as an empty string, and 37 is forwarded unchanged as
        // the config's second argument.
        val config = SalesOrderBatchPrintHelper.PrintConfig.Local(item.id ?: "", 37)
        fragment.submitBatchPrintTasks(ordersWithBills, config)
    }
}
