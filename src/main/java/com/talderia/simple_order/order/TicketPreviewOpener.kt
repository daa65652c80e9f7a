/*
 * Opens the long-image preview activity for a ticket from the fragment's host activity.
 */
package com.talderia.simple_order.order

import com.talderia.simple_order.data.TicketPreviewBean
import com.talderia.simple_order.print.LongImagePreviewShareHelper

/**
 * 预览订单打印图片
 */
internal class TicketPreviewOpener(private val fragment: SimpleDistributionListFragment) :
    (TicketPreviewBean?) -> Unit {
    override fun invoke(ticketInfo: TicketPreviewBean?) {
        // A null ticket is ignored. requireActivity throws if the fragment is not attached to an
        // activity.
        if (ticketInfo == null) return
        LongImagePreviewShareHelper.openPreviewActivity(
            fragment.requireActivity(),
            37,
            ticketInfo
        )
    }
}
