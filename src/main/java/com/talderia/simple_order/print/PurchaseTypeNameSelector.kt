/*
 * Function object that returns a style option model's itemName, for use as a selection label.
 */
package com.talderia.simple_order.print

import com.talderia.simple_order.print.model.LongImagePreviewStyleDataModel

private object PurchaseTypeNameSelector : Function1<LongImagePreviewStyleDataModel, String> {
    override fun invoke(it: LongImagePreviewStyleDataModel): String {
        return it.itemName
    }
}
