/*
 * Sends the chosen print mode text to cloud printing for the store when isYun is true, otherwise
 * to local printing.
 */
package com.talderia.simple_order.my

internal class PrintModeCallback(
    private val isYun: Boolean,
    private val activity: SimpleGoodsManageActivity<*>,
    private val storeId: String,
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (isYun) activity.printYun(storeId, text) else activity.printLocal(text)
    }
}
