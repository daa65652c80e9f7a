/*
 * Shows a full-screen bottom dialog listing products whose specs need review, with one inflated
 * row per product, and reports the user's changes through onConfirm. Each row edits its
 * ProductBean in place: typing a new spec name writes it back and clears the sku ids, the status
 * button flips a local flag, and the delete icon hides the row and records its uniqueId. Spec-name
 * edits and focus gains schedule a debounced onSpecSearch call through one main-thread Handler.
 * That Handler's pending callbacks are cleared on confirm and on dismiss. Confirm filters out
 * deleted products, builds the sku change list and then dismisses.
 */
package com.talderia.simple_order.order

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.talderia.core.data.ProductBean
import com.talderia.simple_order.R

/**
 * 商品规格停用检测弹窗
 * 编辑规格名称时按商品ID触发搜索（onSpecSearch）
 */
class ProductSpecDisableCheckDialog(
    private val context: Context,
    private val products: List<ProductBean>,
    private val onConfirm: (changeSkuList: List<Map<String, String>>, deletedUniqueIds: List<String>, remainingProducts: List<ProductBean>) -> Unit,
    private val onSpecSearch: (product: ProductBean, editText: EditText, query: String) -> Unit = { _, _, _ -> },
    private val onDismiss: () -> Unit = {}
) {
    // Keeps insertion order and ignores repeated deletes, so the list passed to onConfirm has each
    // id once, in click order.
    private val deletedUniqueIds = linkedSetOf<String>()
    // Shared by every row, so dismiss and confirm can cancel all pending searches with one call.
    private val searchHandler = Handler(Looper.getMainLooper())

    fun show() {
        val dialog = Dialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_product_spec_disable_check, null)
        val container = view.findViewById<LinearLayout>(R.id.ll_spec_disable_rows)

        products.forEach { item ->
            val row = LayoutInflater.from(context).inflate(R.layout.item_product_spec_disable_check, container, false)
            val etSpecName = row.findViewById<EditText>(R.id.et_spec_name)
            val tvEnabled = row.findViewById<TextView>(R.id.tv_spec_enable_status)

            // 商品名称
            row.findViewById<TextView>(R.id.tv_goods_name).text = item.goodsName.orEmpty()

            // 初始化编辑框
            etSpecName.setText(item.specName.orEmpty())

            // 初始化启用状态按钮
            tvEnabled.text = if (item.specNameDisableErrorLocal) "启用" else "取消启用"

            // Fires only while the field still has focus and the product has a goodsId, sending
            // the trimmed text at the moment it runs rather than when it was scheduled.
            val searchRunnable = Runnable {
                if (etSpecName.hasFocus() && !item.goodsId.isNullOrEmpty()) {
                    val query = etSpecName.text?.toString().orEmpty().trim()
                    onSpecSearch(item, etSpecName, query)
                }
            }

            // 删除按钮：隐藏该行，记录 uniqueId
            row.findViewById<View>(R.id.iv_delete_product).setOnClickListener {
                row.visibility = View.GONE
                // Products without a uniqueId are hidden but not recorded, so they still count as
                // remaining on confirm.
                item.uniqueId?.let { deletedUniqueIds.add(it) }
            }

            // 启用/取消启用状态切换（本地状态）
            tvEnabled.setOnClickListener {
                item.specNameDisableErrorLocal = !item.specNameDisableErrorLocal
                tvEnabled.text = if (item.specNameDisableErrorLocal) "启用" else "取消启用"
            }

            // 规格名称输入：提交规格名称、重置skuId并启动搜索
            etSpecName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // 检查是否由 setText 触发（跳过搜索，但仍需提交规格名称）
                    val skipSearch = etSpecName.tag == DISABLED_SKU_DIALOG_SKIP_SEARCH_TAG
                    // The marker is consumed on first use, so only the one change that carried it
                    // skips the search.
                    if (skipSearch) etSpecName.tag = null

                    val text = s?.toString().orEmpty().trim()
                    // 提交规格名称到 item.specName（供保存使用）
                    if (item.specName != text) {
                        // Any real edit drops the row's skuId and the first sku's id. This keeps
                        // edited rows out of changeSkuList unless a skuId is set again.
                        item.specName = text
                        item.skuId = null
                        item.simpleGoodsSkuVOList?.firstOrNull()?.id = null
                        // 有编辑时隐藏启用按钮
                        tvEnabled.visibility = View.INVISIBLE
                    }
                    // A change that left the trimmed name equal still schedules a search.
                    if (!skipSearch && !item.goodsId.isNullOrEmpty() && etSpecName.hasFocus()) {
                        // 规格名称变化启动500ms延迟搜索
                        this@ProductSpecDisableCheckDialog.scheduleSearch(searchRunnable)
                    }
                }
                override fun afterTextChanged(s: Editable?) {}
            })

            // 编辑框获取焦点时启动延迟搜索，失去焦点时取消
            etSpecName.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    this@ProductSpecDisableCheckDialog.scheduleSearch(searchRunnable)
                } else {
                    // Losing focus cancels this row's pending search, and the runnable's own focus
                    // check covers a race.
                    searchHandler.removeCallbacks(searchRunnable)
                }
            }

            container.addView(row)
        }

        dialog.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.setCancelable(false)
        dialog.setOnDismissListener {
            searchHandler.removeCallbacksAndMessages(null)
            onDismiss.invoke()
        }
        view.findViewById<View>(R.id.iv_spec_disable_close).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.tv_spec_disable_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.tv_spec_disable_confirm).setOnClickListener {
            searchHandler.removeCallbacksAndMessages(null)
            // Kept in the original order, with deleted rows removed.
            val remainingProducts = products
                .filter { !deletedUniqueIds.contains(it.uniqueId) }
            // 过滤未变更skuId且未改为启用的项目
            val unchangedProducts = remainingProducts
                .filter { it.skuId != null && it.skuId == it.originalSkuIdLocal && !it.specNameDisableErrorLocal }
            // Rows whose skuId still equals originalSkuIdLocal and whose flag is false become
            // entries. For example, skuId "A", originalSkuIdLocal "A" and flag false yields
            // skuId=A with the current spec name.
            val changeSkuList = unchangedProducts.mapNotNull { item ->
                val skuId = item.skuId ?: return@mapNotNull null
                mapOf("skuId" to skuId, "specName" to item.specName.orEmpty())
            }
            onConfirm(changeSkuList, deletedUniqueIds.toList(), remainingProducts)
            dialog.dismiss()
        }

        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setDimAmount(0.35f)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.Animation_Bottom_Dialog)
        }
        dialog.show()
        // 全屏：在 show 之后设置
        val fullScreenWindow = dialog.window
        if (fullScreenWindow != null) {
            // The layout is sized to the full display after show(), overriding the wrap size set
            // by setContentView's dialog window.
            val screenHeight = fullScreenWindow.windowManager.defaultDisplay.height
            val screenWidth = fullScreenWindow.windowManager.defaultDisplay.width
            fullScreenWindow.setLayout(screenWidth, screenHeight)
        }
    }

    // Debounces by replacing any pending copy of the same runnable. For example, edits at 0, 200
    // and 400 ms produce one search at 900 ms.
    private fun scheduleSearch(runnable: Runnable) {
        searchHandler.removeCallbacks(runnable)
        searchHandler.postDelayed(runnable, 500)
    }
}
