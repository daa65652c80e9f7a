/*
 * Shows a batch-print list in which item type 2 is a spec row and any other type is a product row,
 * and gives each row a print-count stepper. convert first sets the row's bottom margin from
 * groupEnd, then passes the row to the spec or product binder. The adapter never changes counts
 * itself: steppers report new values through onProductCount or onSkuCount, and the caller must
 * update the data and rebind before the stepper shows them. printBySku changes which count a
 * multi-spec product row displays.
 */
package com.talderia.simple_order.my

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

/**
 * 批量打印商品列表 Adapter。
 *
 * 使用多布局：类型 1 为商品主行，类型 2 为多规格子行。
 */
class ProductBatchPrintAdapter : BaseMultiItemQuickAdapter<BatchPrintRow, BaseViewHolder>(null) {

    /**
     * Receives the product and the count its stepper requests; while null, stepper changes are
     * dropped.
     */
    var onProductCount: ((BatchPrintProduct, Int) -> Unit)? = null
    var onSkuCount: ((BatchPrintSku, Int) -> Unit)? = null
    var printBySku = false

    init {
        addItemType(1, R.layout.item_batch_print_product)
        addItemType(2, R.layout.item_batch_print_spec)
    }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: BatchPrintRow) {
        // 每组最后一个条目底部留出间距，其余条目不留
        val params = helper.itemView.layoutParams
        if (params is RecyclerView.LayoutParams) {
            // Every row writes the margin, because a recycled view keeps whatever margin its
            // previous row set.
            params.bottomMargin = if (item.groupEnd) UIUtils.dip2px(mContext, 8) else 0
            helper.itemView.layoutParams = params
        }

        if (item.itemType == 2) {
            bindSpec(helper, item)
        } else {
            bindProduct(helper, item)
        }
    }

    private fun bindProduct(helper: BaseViewHolder, item: BatchPrintRow) {
        val product = item.product

        helper.setText(R.id.tv_name, product.name)
        val subtitle = productSubtitle(product.code, product.category)
        val tvCode = helper.getView<TextView>(R.id.tv_code)
        tvCode.text = subtitle
        tvCode.visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
        helper.setText(R.id.tv_stock, "剩：${product.stockText}")
        helper.getView<View>(R.id.view_line).visibility = if (!item.showDivider) View.GONE else View.VISIBLE
        bindPicture(helper.getView(R.id.iv_pic), product.picUrl)

        // A tap still reports through onProductCount with the product, even when the value shown
        // came from the first sku.
        val value = if (printBySku && product.multiSpec && product.skus.isNotEmpty()) {
            product.skus.first().printNum
        } else {
            product.printNum
        }
        bindPrintStepper(helper.getView(R.id.stepper), value) { count ->
            onProductCount?.invoke(product, count)
        }
    }

    /**
     * Examples: code "A01" with category "Fruit" gives "A01 | Fruit", an empty code gives "- |
     * Fruit", an empty category gives "A01", and both empty gives "", which the caller hides.
     */
    private fun productSubtitle(code: String, category: String): String {
        return when {
            code.isEmpty() && category.isEmpty() -> ""
            category.isEmpty() -> code
            else -> {
                val codeText = code.ifEmpty { "-" }
                "$codeText | $category"
            }
        }
    }

    private fun bindSpec(helper: BaseViewHolder, item: BatchPrintRow) {
        // A spec row without a sku gets only its bottom margin bound.
        val sku = item.sku ?: return
        helper.setText(R.id.tv_spec, sku.title)
        helper.setText(R.id.tv_stock, sku.stockText)
        helper.getView<View>(R.id.view_line).visibility = if (item.showDivider) View.VISIBLE else View.GONE
        bindPrintStepper(helper.getView(R.id.stepper), sku.printNum) { count ->
            onSkuCount?.invoke(sku, count)
        }
    }

    private fun bindPicture(ivPic: ImageView, imageUrl: String?) {
        val layoutParams = ivPic.layoutParams as ViewGroup.MarginLayoutParams
        // With no URL the image collapses to zero size and zero end margin, so the text beside it
        // starts at the row edge; the params are written back in both branches because a recycled
        // view may carry the other state.
        if (imageUrl.isNullOrEmpty()) {
            ivPic.visibility = View.GONE
            layoutParams.width = 0
            layoutParams.height = 0
            layoutParams.marginEnd = 0
        } else {
            val size = UIUtils.dip2px(mContext, 74)
            ivPic.visibility = View.VISIBLE
            layoutParams.width = size
            layoutParams.height = size
            layoutParams.marginEnd = UIUtils.dip2px(mContext, 12)
            MKImage.loadRoundImageView(mContext, MpsUtils.dealPicUrl(imageUrl), ivPic, 10)
        }
        ivPic.layoutParams = layoutParams
    }

}
