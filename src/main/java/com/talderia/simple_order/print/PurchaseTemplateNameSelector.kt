/*
 * Function object that returns a cloud-box template model's itemName, for use as its display
 * label.
 */
package com.talderia.simple_order.print

import com.talderia.simple_order.print.model.LongImagePreviewCloudBoxDataModel

private object PurchaseTemplateNameSelector :
        Function1<LongImagePreviewCloudBoxDataModel, String> {
    override fun invoke(it: LongImagePreviewCloudBoxDataModel): String {
        return it.itemName
    }
}
