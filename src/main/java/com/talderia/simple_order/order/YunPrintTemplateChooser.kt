/*
 * Passes the chosen cloud print template's id to the fragment, which continues the batch cloud
 * print for the given orders.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.SimpleListChoseWithSureDialog

/**
 * 云打印模板选择
 */
internal class YunPrintTemplateChooser(
    private val fragment: SimpleDistributionListFragment,
    private val ordersWithBills: List<SimpleDistributionBean>
) :
    SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
    override fun onItemClick(item: YunPrintTemplateData) {
        // A template with a null id is forwarded as an empty string.
        fragment.prepareBatchYunPrintAfterTemplate(ordersWithBills, item.id ?: "")
    }
}
