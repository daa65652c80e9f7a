/*
 * Decides whether product lines can be merged, merges them, and formats product-level and
 * order-level remarks according to a display-mode setting. Lines within one incoming list are
 * grouped by the string key from getMergeKey and folded into the first line with that key. Lines
 * checked against the order page are compared field by field in matchesOrderProductForMerge
 * instead. Order-page lines come from the list bound through bindCurrentOrderProductsForMerge, or,
 * when nothing is bound, from JSON in key-value storage. Each merge appends to a running
 * generationRemark, and buildOrderGenerationRemark later joins those per-line remarks into one
 * order-level remark.
 */
package com.talderia.simple_order.order

import com.peltafen.common.utils.JSONUtil
import com.peltafen.common.utils.KVUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.ProductBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.numAddStr
import java.math.BigDecimal

object OrderProductMergeUtil {

    /**
     * Volatile, so a write on one thread is visible to readers on other threads. Null means
     * nothing is bound, and getExistingOrderProducts then falls back to storage. A bound empty
     * list does not fall back, so nothing on the order page can match.
     */
    @Volatile
    private var currentOrderProductsForMerge: List<ProductBean>? = null

    /** 字段缺省时按 0 处理 */
    private fun getCombineContentDisplay(): Int = Constants.COMBINE_CONTENT_DISPLAY ?: 0

    /** 绑定当前订单页的明细，供合并判断优先使用 */
    fun bindCurrentOrderProductsForMerge(orderDetailList: List<ProductBean>?) {
        // The reference is kept as is, so later changes the caller makes to a mutable list are
        // seen here until clearCurrentOrderProductsForMerge is called.
        currentOrderProductsForMerge = orderDetailList
    }

    fun clearCurrentOrderProductsForMerge() {
        currentOrderProductsForMerge = null
    }

    /** simple_bill_combine_same_sku 为 1 或 2 时允许与订单页同款品项合并 */
    fun shouldMergeWithOrderPage(): Boolean {
        // Only the results 1 and 2 enable merging with the order page; any other value disables
        // it.
        val v = MpsUtils.toInt(Constants.systemConfigMap["simple_bill_combine_same_sku"])
        return v == 1 || v == 2
    }

    /**
     * 商品行「备注」展示（remark 与 generationRemark）
     *
     * | combine_content_display | remark | generationRemark |
     * |---|---|---|
     * | 0（默认） | 展示 | 不展示 |
     * | 1（商品）| 展示 | 展示 |
     * | 2（单据）| 展示 | 不展示 |
     *
     * 上述组合表中数值即 [Constants.COMBINE_CONTENT_DISPLAY]。
     *
     * 以下值按 0 处理：null、-1。
     */
    fun getProductRemarkForDisplay(product: ProductBean?): String? {
        product ?: return null
        val remarkPart = product.remark.orEmpty()
        // Only mode 1 appends generationRemark. For example, remark "cold" with generationRemark
        // "2+3" gives "cold 2+3" in mode 1, and "cold" in modes 0 and 2.
        val genPart = when (getCombineContentDisplay()) {
            1 -> product.generationRemark.orEmpty()
            else -> ""
        }
        // A null product gives null, but a product whose two parts are both empty gives "".
        return when {
            remarkPart.isNotEmpty() && genPart.isNotEmpty() -> "$remarkPart $genPart"
            remarkPart.isNotEmpty() -> remarkPart
            genPart.isNotEmpty() -> genPart
            else -> ""
        }
    }

    /** 商品行是否需要展示备注区域（remark 或合并后的 generationRemark，见 [getProductRemarkForDisplay]） */
    fun hasProductRemark(product: ProductBean?): Boolean {
        product ?: return false
        // True exactly when getProductRemarkForDisplay would return a non-empty string.
        if (!product.remark.isNullOrEmpty()) return true
        return when (getCombineContentDisplay()) {
            1 -> !product.generationRemark.isNullOrEmpty()
            else -> false
        }
    }

    /**
     * 订单/单据级备注展示（remark、generationRemark）
     *
     * - 0（默认）：仅展示 remark
     * - 1（商品）：仅展示 remark
     * - 2（单据）：展示 remark + generationRemark，用空格拼接
     * - -1：仅展示 remark
     */
    fun getOrderRemarkForDisplay(remark: String?, generationRemark: String?): String {
        val r = remark.orEmpty()
        // Mode 2 example: an empty remark with "2+3" gives "2+3", and "A" with an empty
        // generationRemark gives "A".
        return when (getCombineContentDisplay()) {
            2 -> {
                val g = generationRemark.orEmpty()
                when {
                    r.isNotEmpty() && g.isNotEmpty() -> "$r $g"
                    r.isEmpty() -> g
                    else -> r
                }
            }
            else -> r
        }
    }

    /** 订单级备注区域是否展示（remark 非空，或单据模式下合并后的 generationRemark 非空） */
    fun shouldShowOrderRemark(remark: String?, generationRemark: String?): Boolean {
        // True exactly when getOrderRemarkForDisplay would return a non-empty string.
        if (!remark.isNullOrEmpty()) return true
        return when (getCombineContentDisplay()) {
            2 -> !generationRemark.isNullOrEmpty()
            else -> false
        }
    }

    /** 系统备注前缀 */
    fun formatGenerationRemarkLabel(generationRemark: String?): String {
        return "系统备注：${generationRemark.orEmpty()}"
    }

    /** 商品行是否展示 generationRemark（combine_content_display=1） */
    fun shouldShowProductGenerationRemarkUI(generationRemark: String?): Boolean {
        return getCombineContentDisplay() == 1 && !generationRemark.isNullOrEmpty()
    }

    /** 订单级是否展示合并后的 generationRemark（combine_content_display=2） */
    fun shouldShowOrderGenerationRemarkUI(generationRemark: String?): Boolean {
        return getCombineContentDisplay() == 2 && !generationRemark.isNullOrEmpty()
    }

    fun applyMergeSpecName(product: ProductBean) {
        if (!MpsUtils.hasConfigCheck("multi_spec_flag")) {
            return
        }
        // Mutates the product: the first SKU's non-blank spec name overwrites specName, and
        // otherwise the existing specName stays. getMergeKey and matchesOrderProductForMerge both
        // call this, so checking a line can rewrite its specName.
        product.specName = product.simpleGoodsSkuVOList?.firstOrNull()?.specName
            ?.takeIf { it.isNotBlank() }
            ?: product.specName
    }

    /** 合并 key：含符号、商品名、多规格开关下的规格名、单位、价格；多规格选择开启时再含 skuId */
    fun getMergeKey(product: ProductBean, personType: Int): String {
        // Building a key has side effects: with floating conversion on, the product first goes
        // through prepareSelectedQuantity, and applyMergeSpecName may overwrite specName.
        if (FloatingConversionUtils.isEnabled()) {
            FloatingConversionUtils.prepareSelectedQuantity(product, personType)
        }
        applyMergeSpecName(product)

        // Zero counts as "+", so zero and positive quantities can share a key.
        // matchesOrderProductForMerge uses signum, which keeps zero apart from positive.
        val signPart = if (MpsUtils.toDouble(product.num) >= 0) {
            "+"
        } else {
            "-"
        }
        val pricePart = resolveMergePrice(product, personType)
        val unitParts = if (FloatingConversionUtils.isEnabled()) {
            listOf(product.assistUnitName ?: "", product.floatingPriceUnitName ?: "")
        } else {
            listOf(product.unitName ?: "")
        }

        val parts = mutableListOf<String>().apply {
            add(signPart)
            add(product.goodsName ?: "")
            if (MpsUtils.hasConfigCheck("multi_spec_flag")) {
                add(product.specName ?: "")
            }
            addAll(unitParts)
            add(pricePart)
            if (MultiSpecSelection.enabled(product)) {
                // With multi-spec selection on, the skuId separates lines, and specName is used
                // when skuId is empty.
                add(product.skuId.takeIf { it.isNullOrEmpty().not() } ?: product.specName.orEmpty())
            }
        }
        // Example with multi_spec_flag on and floating conversion off: goods "Tea", spec "500g",
        // unit "box", price "12.5", num "3" gives "+/Tea/500g/box/12.5". Prices are compared as
        // text here, so "12.5" and "12.50" give different keys.
        return parts.joinToString("/")
    }

    private fun resolveMergePrice(product: ProductBean, personType: Int): String {
        // personType 2 uses costPriceLocal, falling back to unitPrice when it is null or empty.
        // Other types use unitPrice, and a null result becomes "".
        val raw = if (personType == 2) {
            product.costPriceLocal?.takeIf { it.isNotEmpty() } ?: product.unitPrice
        } else {
            product.unitPrice
        }
        return raw?.takeIf { it.isNotEmpty() } ?: ""
    }

    private fun resolveGoodsNameForMerge(product: ProductBean): String? {
        // National-barcode goods are identified by the first SKU's skuCode instead of the name,
        // and this can be null.
        return if (product.isNationalGoodsBarCode == true) {
            product.simpleGoodsSkuVOList?.firstOrNull()?.skuCode
        } else {
            product.goodsName
        }
    }

    /** 判断新品项是否可与订单列表中已有品项合并（商品名、单位、正负号、规格、单价；不比较数量） */
    fun matchesOrderProductForMerge(
        existing: ProductBean,
        incoming: ProductBean,
        personType: Int
    ): Boolean {
        val existingGoodsName = resolveGoodsNameForMerge(existing)
        val incomingGoodsName = resolveGoodsNameForMerge(incoming)
        // Null and empty names count as equal.
        val sameGoodsName = if (existingGoodsName.isNullOrEmpty() && incomingGoodsName.isNullOrEmpty()) {
            true
        } else {
            existingGoodsName == incomingGoodsName
        }
        val sameUnit = if (FloatingConversionUtils.isEnabled()) {
            (existing.assistUnitName ?: "") == (incoming.assistUnitName ?: "") &&
                (existing.floatingPriceUnitName ?: "") == (incoming.floatingPriceUnitName ?: "")
        } else {
            if (existing.unitName.isNullOrEmpty() && incoming.unitName.isNullOrEmpty()) {
                true
            } else {
                existing.unitName == incoming.unitName
            }
        }
        // Signum keeps zero apart, so a zero-quantity line only matches other zero-quantity lines.
        val sameSign = Math.signum(MpsUtils.toDouble(existing.num)) == Math.signum(MpsUtils.toDouble(incoming.num))

        // Only the incoming line's spec is normalized; the existing line's specName is used as
        // stored.
        applyMergeSpecName(incoming)
        val sameSpec = if (MpsUtils.hasConfigCheck("multi_spec_flag")) {
            (existing.specName ?: "") == (incoming.specName ?: "")
        } else {
            true
        }

        if (!sameGoodsName || !sameUnit || !sameSign || !sameSpec) return false
        // Prices are compared as parsed numbers, so "12.5" matches "12.50". Quantity and skuId are
        // not compared.
        return MpsUtils.toDouble(resolveMergePrice(existing, personType)) ==
            MpsUtils.toDouble(resolveMergePrice(incoming, personType))
    }

    /** 传入列表是否存在可合并品项（按合并 key 判断，与 [mergedProductsFromList] 一致） */
    fun hasMergeableProductsInList(products: List<ProductBean>, personType: Int): Boolean {
        // Unnamed lines are skipped, as mergedProductsFromList passes them through unmerged. The
        // loop returns on the first repeated key, and each product it visits goes through the
        // mutating getMergeKey.
        val processedKeys = HashSet<String>()
        for (product in products) {
            if (product.goodsName.isNullOrEmpty()) continue
            val key = getMergeKey(product, personType)
            if (!processedKeys.add(key)) return true
        }
        return false
    }

    /** 新品项是否可与当前订单列表中已有品项合并 */
    fun hasMergeableWithOrderPage(products: List<ProductBean>, personType: Int): Boolean {
        val orderProducts = getExistingOrderProducts(personType)
        if (orderProducts.isEmpty()) return false
        // True when any named incoming line matches any existing order line; every pair is tried.
        return products.any { product ->
            if (product.goodsName.isNullOrEmpty()) return@any false
            orderProducts.any { existing ->
                matchesOrderProductForMerge(existing, product, personType)
            }
        }
    }

    /**
     * 是否弹出合并提示：先检查传入列表内重复品项；
     * 仅当 checkOrderPage 为 true 时，再检查订单列表。
     * @param checkOrderPage true 表示同时检查订单列表，false 仅检查传入列表
     */
    fun shouldShowMergeDialog(
        products: ArrayList<ProductBean>,
        personType: Int,
        checkOrderPage: Boolean
    ): Boolean {
        // The incoming list is checked first; the order page is consulted only when checkOrderPage
        // is true.
        if (hasMergeableProductsInList(products, personType)) return true
        if (!checkOrderPage) return false
        return hasMergeableWithOrderPage(products, personType)
    }

    /** 合并时备注用：保留原始数量精度，解析失败时退回 changeValue */
    private fun formatGenerationRemarkNum(num: String?): String {
        if (num.isNullOrEmpty()) return ""
        return try {
            // Example: "2.500" becomes "2.5" and "1E+2" becomes "100". Text that is not a number
            // throws, and changeValue formats it instead.
            BigDecimal(num).stripTrailingZeros().toPlainString()
        } catch (_: Exception) {
            MpsUtils.changeValue(num)
        }
    }

    /**
     * Appends the incoming quantity, or the incoming line's own remark, to the existing remark, so
     * the remark records each merged amount. Example: "2" then "3" gives "2+3", and a later "-1"
     * gives "2+3-1". mergedProductsFromList calls this before summing quantities, so
     * existModel.num is still the amount before the merge.
     */
    fun mergeProductGenerationRemark(existModel: ProductBean, newModel: ProductBean) {
        // With floating conversion on, the whole remark merge is delegated and nothing below runs.
        if (FloatingConversionUtils.isEnabled()) {
            FloatingConversionUtils.mergeFloatingGenerationRemark(existModel, newModel)
            return
        }
        val existModelNum = formatGenerationRemarkNum(existModel.num)
        val newModelNum = formatGenerationRemarkNum(newModel.num)
        val newModelGenerationRemark = newModel.generationRemark
        if (existModel.generationRemark.isNullOrEmpty()) {
            if (newModelGenerationRemark.isNullOrEmpty()) {
                // Negative numbers already carry "-", so no "+" is inserted; zero gets "+0".
                existModel.generationRemark = if (MpsUtils.toDouble(newModel.num) >= 0) {
                    existModelNum + "+" + newModelNum
                } else {
                    existModelNum + newModelNum
                }
            } else {
                // An incoming remark such as "-1+4" is appended directly, and one such as "1+4"
                // gets a "+" in front.
                existModel.generationRemark = if (newModelGenerationRemark.startsWith("-")) {
                    existModelNum + newModelGenerationRemark
                } else {
                    existModelNum + "+" + newModelGenerationRemark
                }
            }
        } else {
            // The existing remark already holds the history, so it replaces existModelNum on the
            // left side.
            val existModelOldGenerationRemark = existModel.generationRemark ?: ""
            existModel.generationRemark = if (newModelGenerationRemark.isNullOrEmpty()) {
                if (MpsUtils.toDouble(newModel.num) >= 0) {
                    existModelOldGenerationRemark + "+" + newModelNum
                } else {
                    existModelOldGenerationRemark + newModelNum
                }
            } else {
                if (newModelGenerationRemark.startsWith("-")) {
                    existModelOldGenerationRemark + newModelGenerationRemark
                } else {
                    existModelOldGenerationRemark + "+" + newModelGenerationRemark
                }
            }
        }
    }

    /** 根据当前订单明细拼接单据级系统备注 */
    fun buildOrderGenerationRemark(orderDetailList: List<ProductBean>?): String {
        var generationRemark = ""
        if (MpsUtils.hasConfigCheck("multi_spec_flag")) {
            // The linked map keeps goods in first-seen order and groups lines by goodsName
            // wherever they appear. Example: Tea/500g "2+3", Tea/1kg "1+1", Milk "4+1" gives
            // "Tea/500g：2+3；1kg：1+1；Milk：4+1". The first line of a group gets the goods prefix,
            // later lines only their spec, and a blank spec leaves the bare remark.
            val grouped = linkedMapOf<String, MutableList<ProductBean>>()
            orderDetailList?.forEach { product ->
                if (product.goodsName.isNullOrEmpty()) return@forEach
                if (product.generationRemark.isNullOrEmpty()) return@forEach
                val goodsName = product.goodsName ?: ""
                grouped.getOrPut(goodsName) { mutableListOf() }.add(product)
            }
            generationRemark = grouped.values.joinToString("；") { products ->
                products.mapIndexed { index, product ->
                    val specName = product.specName?.takeIf { it.isNotBlank() }
                    val prefix = when {
                        index == 0 && specName != null -> "${product.goodsName}/$specName"
                        index == 0 -> product.goodsName ?: ""
                        specName != null -> specName
                        else -> ""
                    }
                    if (prefix.isNotEmpty()) {
                        "$prefix：${product.generationRemark}"
                    } else {
                        product.generationRemark ?: ""
                    }
                }.joinToString("；")
            }
        } else {
            orderDetailList?.forEach { product ->
                if (product.goodsName.isNullOrEmpty()) return@forEach
                if (product.generationRemark.isNullOrEmpty()) return@forEach
                val itemRemark = if (MpsUtils.hasConfigCheck("multi_spec_flag") && !product.specName.isNullOrEmpty()) {
                    "${product.goodsName}/${product.specName}：${product.generationRemark}"
                } else {
                    "${product.goodsName}：${product.generationRemark}"
                }
                // Entries are joined in list order with one entry per line, so a repeated goods
                // name appears once for each of its lines.
                generationRemark = if (generationRemark.isEmpty()) {
                    itemRemark
                } else {
                    "$generationRemark；$itemRemark"
                }
            }
        }
        return generationRemark
    }

    /**
     * 同步更新订单模型上的汇总 generationRemark 字段（仅数据，不刷新 UI）。
     */
    fun updateOrderGenerationRemark(orderDetail: SimpleOrderBean?) {
        // A null orderDetail builds "" and skips the assignment.
        val generationRemark = buildOrderGenerationRemark(orderDetail?.orderDetailList)
        orderDetail?.generationRemark = generationRemark
    }

    /**
     * Same effect as updateOrderGenerationRemark.
     */
    fun refreshOrderGenerationRemark(orderDetail: SimpleOrderBean?) {
        updateOrderGenerationRemark(orderDetail)
    }

    /**
     * The first line for each key is kept and mutated in place; later lines with the same key are
     * folded into it and left out of the result. The output keeps first-occurrence order, and
     * unnamed lines pass through unchanged.
     */
    fun mergedProductsFromList(products: ArrayList<ProductBean>, personType: Int): ArrayList<ProductBean> {
        val merged = linkedMapOf<String, ProductBean>()
        val result = ArrayList<ProductBean>()
        products.forEach { product ->
            if (product.goodsName.isNullOrEmpty()) {
                result.add(product)
                return@forEach
            }

            val key = getMergeKey(product, personType)
            val existing = merged[key]
            if (existing != null) {
                // The remark is merged before num is updated so that it reads the quantity from
                // before the merge.
                mergeProductGenerationRemark(existing, product)
                if (FloatingConversionUtils.isEnabled()) {
                    FloatingConversionUtils.mergeQuantities(existing, product, personType)
                } else {
                    existing.num = numAddStr(existing.num, product.num)
                }

                // The price is chosen as in resolveMergePrice but without turning null into "".
                // transMoney is then recomputed from that price and the combined num.
                val price = if (personType == 2) {
                    existing.costPriceLocal?.takeIf { it.isNotEmpty() } ?: existing.unitPrice
                } else {
                    existing.unitPrice
                }
                existing.transMoney = MpsUtils.getTransMoneyByPrice(price, existing.num)
            } else {
                merged[key] = product
                result.add(product)
            }
        }
        return result
    }

    private fun getExistingOrderProducts(personType: Int): List<ProductBean> {
        // A bound list takes precedence even when empty; unnamed lines are filtered out of the
        // returned copy.
        currentOrderProductsForMerge?.let { return it.filter { p -> p.goodsName.isNullOrEmpty().not() } }

        // personType 2 reads KEY_SALE_ORDER_PURCHASE_DATA, and every other type reads
        // KEY_SALE_ORDER_PLACE_ORDER_DATA.
        val requestKey = if (personType == 2) {
            KEY_SALE_ORDER_PURCHASE_DATA
        } else {
            KEY_SALE_ORDER_PLACE_ORDER_DATA
        }
        val orderJsonData = KVUtils.get().getString(
            NAME_SALE_ORDER,
            requestKey,
            ""
        ) ?: ""

        if (orderJsonData.isEmpty()) return emptyList()

        // A parse failure gives an empty list, which turns off order-page matching instead of
        // throwing.
        return try {
            val model = JSONUtil.parseModel(orderJsonData, SimpleOrderBean::class.java)
            model?.orderDetailList?.filter { it.goodsName.isNullOrEmpty().not() } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }
}
