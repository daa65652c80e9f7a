/*
 * Opens the activity's purchase cloud-box template picker only when given true; when given false
 * it does nothing.
 */
package com.talderia.simple_order.print

private class InitDataPurchaseTemplateChooser(private val activity: LongImagePreviewTemplateEditActivity) :
        Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        if (p1) {
            activity.showChoosePurchaseTemplateTypeDialog()
        }
    }
}
