/*
 * Shows one spec's stock in a dialog: a title line with the base-unit stock, then one line per
 * unit. The same inflated view serves every show and every refreshSku, and the adjust button
 * always acts on the last spec given.
 */
package com.talderia.simple_order.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

/**
 * A spec's stock: in the base unit and per unit, with the button that adjusts it ([onAdjust]); refreshed with
 * [refreshSku] once an adjustment is made.
 */
class SimpleSkuStockDetailDialog(private val activity: Activity, private val onAdjust: (ProductSkuBean) -> Unit) {

    /**
     * Inflated once and reused, so refreshSku can update the dialog while it is open.
     */
    private val view: View = View.inflate(activity, R.layout.dialog_sku_stock_detail, null)
    private var baseUnitName: String? = null
    private var dialog: AlertDialog? = null
    private var currentSku: ProductSkuBean? = null

    fun show(sku: ProductSkuBean, baseUnitName: String?) {
        this.baseUnitName = baseUnitName
        refreshSku(sku)
        // The listener reads currentSku when tapped, so after a refreshSku it passes the newer
        // spec.
        view.findViewById<TextView>(R.id.tv_stock_adjust).setOnClickListener { onAdjust(currentSku ?: sku) }
        (view.parent as? ViewGroup)?.removeView(view)
        // The view was detached from any earlier parent on the line above, since a view can have
        // only one parent.
        dialog = AlertDialog.Builder(activity).setView(view).show()
    }

    fun refreshSku(sku: ProductSkuBean) {
        currentSku = sku
        view.findViewById<TextView>(R.id.tv_title).text = sku.specName ?: ""
        // Missing stock counts as "0", and a null unit list leaves only the first line. For
        // example, base stock "12" with base unit "瓶" and one unit "箱" at "1" gives two lines: the
        // base stock with "瓶", then "箱：" followed by the converted "1".
        view.findViewById<TextView>(R.id.tv_stock_detail).text =
            "库存 ${MpsUtils.changeValue(sku.realStockNum ?: "0")}${baseUnitName ?: ""}\n" +
                (sku.simpleGoodsUnitVOList ?: arrayListOf()).joinToString("\n") { "${it.unitName}：${MpsUtils.changeValue(it.stockNum ?: "0")}" }
    }
}
