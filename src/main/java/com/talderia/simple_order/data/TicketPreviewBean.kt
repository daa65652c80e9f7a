/*
 * Describes a ticket preview, optionally carrying a custom print template alongside its URL and
 * title.
 */
package com.talderia.simple_order.data

class TicketPreviewBean(
        var previewUrl: String? = null,
        var templateType: String? = null,
        var type: Int? = null,
        var title: String? = null,
        var wsyCustomPrintTemplateDTO: WsyCustomPrintTemplateDTO? = null
)
