/*
 * Refreshes the stock detail dialog for one SKU. It reads the dialog through a shared reference,
 * so the dialog can be assigned after this action is built.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductSkuBean
import com.talderia.simple_order.view.SimpleSkuStockDetailDialog
import kotlin.jvm.internal.Ref

internal class StockAdjustmentRefreshAction(
    private val detailDialog: Ref.ObjectRef<SimpleSkuStockDetailDialog>,
    private val sku: ProductSkuBean
) : Function0<Unit> {
            override fun invoke() {
                // Throws if the reference is still empty when the action runs.
                val dialog: SimpleSkuStockDetailDialog = detailDialog.element
                    ?: throw UninitializedPropertyAccessException("lateinit property detailDialog has not been initialized")
                dialog.refreshSku(sku)
}
}
