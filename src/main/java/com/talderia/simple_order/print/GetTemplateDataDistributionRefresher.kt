/*
 * Ignores its Boolean argument and always redraws the activity's distribution card through
 * updateDistributionLayout.
 */
package com.talderia.simple_order.print

private class GetTemplateDataDistributionRefresher(private val activity: LongImagePreviewTemplateEditActivity) :
        Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        activity.updateDistributionLayout()
    }
}
