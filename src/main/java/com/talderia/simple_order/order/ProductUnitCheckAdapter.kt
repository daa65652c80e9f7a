/*
 * Binds each product row of an order list to a name label, an editable price field and a unit
 * spinner. The price is kept in unitPrice or costPriceLocal depending on personType, where 2
 * selects the cost field. When FloatingConversionUtils.isEnabled() is true, convert hands the row
 * to bindFloatingItem; otherwise it builds the spinner inline. In both paths, choosing the
 * add-unit row resets the spinner to its earlier position, opens SimpleUnitBaseDialog or
 * SimpleUnitEditDialog, and inserts the resulting unit right after that row. Picking a unit writes
 * its price and ratio into the ProductBean and refills the price field.
 */
package com.talderia.simple_order.order

import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.spinner.BaseArrayAdapter
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SimpleArith
import com.talderia.simple_order.R
import com.talderia.simple_order.view.SimpleUnitBaseDialog
import com.talderia.simple_order.view.SimpleUnitEditDialog

/**
 * Rows share one layout, so each bind must reset views, listeners and paddings that an earlier
 * bind of the recycled view may have changed.
 */
class ProductUnitCheckAdapter(
    productItems: MutableList<ProductBean>,
    var personType: Int,
) : BaseQuickAdapter<ProductBean, BaseViewHolder>(R.layout.item_product_unit_check, productItems) {


    /**
     * The text is set even when the label is hidden, so a recycled view never keeps an earlier
     * row's spec name.
     */
    private fun bindSpecName(helper: BaseViewHolder, item: ProductBean) {
        val tvSpecName = helper.getView<TextView>(R.id.tv_spec_name)
        val specName = item.specName
        // The spec name is shown only when MultiSpecSelection allows it for this item and the name
        // is not blank.
        val shouldShow = MultiSpecSelection.enabled(item) && !specName.isNullOrBlank()
        tvSpecName.text = specName.orEmpty()
        tvSpecName.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * The spec name is bound first on both paths, and the floating-conversion path then replaces
     * all of the remaining binding.
     */
    override fun convert(helper: BaseViewHolder, item: ProductBean) {
        bindSpecName(helper, item)
        if (FloatingConversionUtils.isEnabled()) {
            bindFloatingItem(helper, item)
            return
        }
        val goodsName = item.goodsName
        helper.setText(
            R.id.tv_order_no,
            if (goodsName.isNullOrEmpty()) "—" else goodsName
        )
        val etPrice = helper.getView<EditText>(R.id.et_final_price)
        val spUnit = helper.getView<Spinner>(R.id.sp_unit)
        // The floating path may show the price-unit label and widen the right padding, so this
        // path hides the label and restores 1dp padding on both sides.
        helper.getView<TextView>(R.id.tv_price_unit).visibility = View.GONE
        val hp = mContext.resources.getDimensionPixelSize(R.dimen.dp_1)
        etPrice.setPadding(hp, etPrice.paddingTop, hp, etPrice.paddingBottom)
        helper.addOnClickListener(R.id.iv_delete)

        // The watcher is stored in the view's tag. Removing the previous one before setText stops
        // the programmatic fill from writing into the item this recycled view was last bound to.
        val oldWatcher = etPrice.tag as? SimpleTextWatcher
        if (oldWatcher != null) {
            etPrice.removeTextChangedListener(oldWatcher)
        }
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                // The input check runs before the value is read, so the stored price reflects any
                // change it makes to the Editable.
                AppUtils.checkInputValue(s, 7, 4)
                // Only personType 1 and 2 store the typed text, and any other value leaves the
                // item unchanged.
                when (personType) {
                    1 -> {
                        item.unitPrice = s.toString().trim()
                    }

                    2 -> {
                        item.costPriceLocal = s.toString().trim()
                    }


                }
            }
        }
        // The text is filled before the new watcher is attached, so the initial value is not
        // written back as if it had been typed.
        etPrice.setText(
            if (personType == 2) MpsUtils.changeValue(item.costPriceLocal) else MpsUtils.changeValue(
                item.unitPrice
            )
        )
        etPrice.setSelection(etPrice.text.length)
        etPrice.addTextChangedListener(watcher)
        etPrice.tag = watcher

        val productSkuBean = item.simpleGoodsSkuVOList?.firstOrNull()
        val productUnits = item.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList
        // Units with an empty name are listed under the no-unit label, so every spinner row has
        // visible text.
        val data = productUnits?.map { if (it.unitName.isNullOrEmpty()) "无单位" else it.unitName }
            ?.toCollection(ArrayList())
        data?.run {
            // At this point the list holds only the unit names, so the add row is offered only
            // while the SKU has fewer than five units.
            val hasAddRow = this.size < 5
            if (hasAddRow) add(0, "新增单位")
            add(0, "选择")
            
            // One leading null per header row ("选择", and "新增单位" when offered). An entry of -1
            // marks a customer-added unit whose price and ratio are kept only in customUnitCache.
            val unitIndexMap = if (hasAddRow) arrayListOf<Int?>(null, null) else arrayListOf<Int?>(null)
            // For example, with units A, B and C the list becomes [header, add, A, B, C] and the
            // map becomes [null, null, 0, 1, 2]. Each spinner position then maps back to an index
            // in productUnits.
            productUnits?.forEachIndexed {index, _->unitIndexMap.add(index)}
            // Maps a custom unit's name to the price and ratio it was created with. Reselecting
            // that row restores both, because the unit has no entry in productUnits.
            val customUnitCache = hashMapOf<String, Pair<String?, String?>>()
            
            // The callback refers to the adapter to call notifyDataSetChanged, so the variable
            // must be declared before the adapter is built.
            lateinit var adapter: BaseArrayAdapter<String?>
            adapter = BaseArrayAdapter(mContext, spUnit, this, null, { selectedPosition ->
                
                val oldPosition = item.unitPosition
                // Selecting the row that is already current does nothing, so the callback does not
                // rewrite prices that the user has edited.
                if (oldPosition == null || oldPosition != selectedPosition) {
                    if (this[selectedPosition] == "新增单位") {
                        val oldPosi = item.unitPosition ?: 0
                        spUnit.setSelection(if (oldPosi < 0) 0 else oldPosi)
                        // A SKU with no units, or with only one unnamed unit, has no base to
                        // convert from. In that case only a unit name is asked for, and the price
                        // is kept at ratio 1.
                        if (productUnits.isNullOrEmpty() || (productUnits.size == 1 && productUnits.firstOrNull()?.unitName == "")) {
                            SimpleUnitBaseDialog(mContext) {
                                it?.let { unitName ->
                                    val tv = when (personType) {
                                        2 -> {
                                            // A ratio of "1" prices the new unit the same as the
                                            // SKU cost price.
                                            val trans = getTransMoneyByPrice(productSkuBean?.costPrice, "1")
                                            item.costPriceLocal = trans
                                            trans
                                        }
                                        else -> {
                                            // Without any product unit there is no sale price to
                                            // convert, so the item keeps its current unitPrice.
                                            val amount = if (productUnits != null && productUnits.isNotEmpty()) {
                                                getTransMoneyByPrice(productUnits.first().unitSalePrice, "1")
                                            } else item.unitPrice
                                            item.unitPrice = amount
                                            amount
                                        }
                                    }
                                    item.unitName = unitName
                                    item.add = true
                                    item.recentlySalePrice = null
                                    etPrice.setText(MpsUtils.changeValue(tv))
                                    
                                    // 如果有自定义单位缓存，先清除
                                    val addUnitIndex = this.indexOf("新增单位") + 1
                                    // Only one custom unit is kept at a time. It sits directly
                                    // after the add row, and a later custom unit replaces it and
                                    // its cache entry.
                                    if (addUnitIndex < this.size && unitIndexMap.getOrNull(addUnitIndex) == -1) {
                                        val oldCustomUnit = this[addUnitIndex]
                                        this[addUnitIndex] = unitName
                                        customUnitCache.remove(oldCustomUnit)
                                        customUnitCache[unitName] = Pair(tv, item.ratio)
                                    } else {
                                        this.add(addUnitIndex, unitName) // 把新增单位加到最上面
                                        unitIndexMap.add(addUnitIndex, -1)
                                        customUnitCache[unitName] = Pair(tv, item.ratio)
                                    }
                                    adapter.notifyDataSetChanged()
                                    // The custom unit is placed ahead of all product units, so
                                    // indexOf finds it even when a product unit has the same name.
                                    val indexOf = indexOf(unitName)
                                    item.unitPosition = indexOf
                                    spUnit.setSelection(indexOf)
                                } ?: spUnit.setSelection(oldPosi)
                            }.show()
                        } else {
                            val unitName = productUnits.first().unitName
                            // The first product unit is passed to the dialog, and the ratio the
                            // dialog returns is used to convert that unit's sale price.
                            SimpleUnitEditDialog(mContext, "Add", unitName) { us, r, s ->
                                if (us != null && r != null) {
                                    val amount = when (personType) {
                                        2 -> {
                                            // This converts the SKU cost price by the entered
                                            // ratio through getTransMoneyByPrice, and an empty
                                            // ratio or cost gives "".
                                            val trans = getTransMoneyByPrice(productSkuBean?.costPrice, r)
                                            item.costPriceLocal = trans
                                            trans
                                        }
                                        else -> {
                                            // With a known ratio, the first unit's sale price is
                                            // converted, so the custom unit's price follows from
                                            // that unit.
                                            val trans = getTransMoneyByPrice(productUnits.first().unitSalePrice, r)
                                            item.unitPrice = trans
                                            trans
                                        }
                                    }
                                    item.unitName = us
                                    item.ratio = r
                                    item.add = true
                                    item.sale = s
                                    item.recentlySalePrice = null
                                    etPrice.setText(MpsUtils.changeValue(amount))
                                    
                                    // The replace-or-insert step matches the base-unit dialog, so
                                    // both dialogs share the single custom-unit slot after the add
                                    // row.
                                    val addUnitIndex = this.indexOf("新增单位") + 1
                                    if (addUnitIndex < this.size && unitIndexMap.getOrNull(addUnitIndex) == -1) {
                                        val oldCustomUnit = this[addUnitIndex]
                                        this[addUnitIndex] = us
                                        customUnitCache.remove(oldCustomUnit)
                                        customUnitCache[us] = Pair(amount, item.ratio)
                                    } else {
                                        this.add(addUnitIndex, us)
                                        unitIndexMap.add(addUnitIndex, -1) // 客户自定义单位
                                        customUnitCache[us] = Pair(amount, item.ratio)
                                    }
                                    adapter.notifyDataSetChanged()
                                    val indexOf = indexOf(us)
                                    item.unitPosition = indexOf
                                    spUnit.setSelection(indexOf)
                                } else {
                                    // Both the unit name and the ratio are required, so if either
                                    // is missing the previous selection is restored.
                                    spUnit.setSelection(oldPosi)
                                }
                            }.show()
                        }
                    } else {
                        // A null entry means a header row. For a header row only unitPosition and
                        // unitName are updated, and prices and ratio are left unchanged.
                        val realPosition = unitIndexMap.getOrNull(selectedPosition)
                        item.unitPosition = selectedPosition
                        item.unitName = this[selectedPosition]
                        
                        if (realPosition != null) {
                            if (realPosition == -1) {
                                // Custom units take their price and ratio from the cache. A
                                // missing entry gives null for both.
                                val cachedData = customUnitCache[item.unitName]
                                val amount = cachedData?.first
                                if (personType == 2) {
                                    item.costPriceLocal = amount
                                } else {
                                    item.unitPrice = amount
                                }
                                item.ratio = cachedData?.second
                                etPrice.setText(MpsUtils.changeValue(amount))
                            } else {
                                val productUnit = productUnits?.getOrNull(realPosition)
                                // When FloatingConversionUtils reports that it replaced the unit,
                                // it has already set the item's price. The field then shows that
                                // price, and the steps below are skipped.
                                if (productUnit != null && FloatingConversionUtils.selectReplacementForInvalidUnit(
                                        item, productUnit, personType
                                    )
                                ) {
                                    val newPrice = if (personType == 2) {
                                        item.costPriceLocal
                                    } else {
                                        item.unitPrice
                                    }
                                    etPrice.setText(MpsUtils.changeValue(newPrice))
                                } else {
                                    // A unit's recentlySalePrice takes precedence. Without one, a
                                    // cost user gets the SKU cost price combined with the unit
                                    // ratio through SimpleArith.stringArith2 with operation 3. Any
                                    // other user gets the unit's sale price.
                                    val amount = productUnit?.recentlySalePrice ?: when (personType) {
                                        2 -> SimpleArith.stringArith2(productSkuBean?.costPrice ?: "", productUnit?.ratio ?: "", 3)
                                        else -> productUnit?.unitSalePrice
                                    }
                                    // This is copied even when null, so switching to a unit
                                    // without a recent price clears the value left by the previous
                                    // unit.
                                    item.recentlySalePrice = productUnit?.recentlySalePrice
                                    
                                    if (personType == 2) {
                                        item.costPriceLocal = amount
                                    } else {
                                        item.unitPrice = amount
                                    }
                                    item.ratio = productUnit?.ratio
                                    item.sale = productUnit?.isSale
                                    etPrice.setText(MpsUtils.changeValue(amount))
                                }
                            }
                        }
                    }
                }
            },
                null
            )
            adapter.setDefaultText("选择")
            spUnit.adapter = adapter
            // The stored position is rebuilt from unitName on every bind. A name not in the list
            // yields -1, which the add-unit branch treats as 0.
            item.unitPosition = indexOf(item.unitName)
        }
    }

    /**
     * Builds a parallel type list for the spinner. Null marks header rows, -1 marks the temporary
     * assist unit, -2 marks the no-unit placeholder, and 0 or more is an index into the SKU units.
     */
    private fun bindFloatingItem(helper: BaseViewHolder, item: ProductBean) {
        val goodsName = item.goodsName
        helper.setText(
            R.id.tv_order_no,
            if (goodsName.isNullOrEmpty()) "—" else goodsName
        )
        helper.addOnClickListener(R.id.iv_delete)
        val etPrice = helper.getView<EditText>(R.id.et_final_price)
        val priceUnitView = helper.getView<TextView>(R.id.tv_price_unit)
        val spUnit = helper.getView<Spinner>(R.id.sp_unit)

        (etPrice.tag as? SimpleTextWatcher)?.let { etPrice.removeTextChangedListener(it) }
        // The price field is filled after the old watcher is removed and before the new one is
        // added. This stops a recycled view from writing into another item.
        updateFloatingPrice(item, etPrice, priceUnitView, item.floatingPriceUnitName ?: item.unitName)
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                AppUtils.checkInputValue(s, 7, 4)
                if (personType == 2) {
                    item.costPriceLocal = s.toString().trim()
                } else {
                    item.unitPrice = s.toString().trim()
                }
                // Every edit also resyncs the quantity and total derived from the price.
                FloatingConversionUtils.syncEffectiveQuantityAndTotal(item, personType)
            }
        }
        etPrice.addTextChangedListener(watcher)
        etPrice.tag = watcher

        val sku = item.simpleGoodsSkuVOList?.firstOrNull()
        val units = sku?.simpleGoodsUnitVOList.orEmpty()
        val configuredUnitCount = if (FloatingConversionUtils.isEnabled()) {
            units.count { !it.unitName.isNullOrEmpty() }
        } else {
            units.count { !it.id.isNullOrEmpty() }
        }
        val baseUnit = FloatingConversionUtils.baseUnit(item)
        // The add row's label depends on whether a named base unit exists. The callback detects
        // that row by comparing against the same label.
        val addUnitLabel = if (baseUnit?.unitName.isNullOrEmpty()) "新增单位" else "新增辅助单位"
        val data = arrayListOf("选择")
        val unitTypeList = arrayListOf<Int?>(null)
        // For example, with two named units A and B and no temporary unit, the lists are [header,
        // label, A, B] and [null, null, 0, 1]. With five named units the label row is left out.
        if (configuredUnitCount < 5) {
            data.add(addUnitLabel)
            unitTypeList.add(null)
        }
        val assistUnit = item.floatingTemporaryAssistUnit
        // The temporary assist unit gets a row only while its name differs from every configured
        // unit, so a saved unit is not listed twice.
        if (assistUnit?.unitName != null && units.none { it.unitName == assistUnit.unitName }) {
            data.add(assistUnit.unitName!!)
            unitTypeList.add(-1)
        }
        // When no named unit exists, the SKU units are replaced by one no-unit row of type -2.
        if (units.isEmpty() || (units.size == 1 && units.first().unitName.isNullOrEmpty())) {
            data.add("无单位")
            unitTypeList.add(-2)
        } else {
            units.forEachIndexed { index, unit ->
                data.add(unit.unitName.orEmpty().ifEmpty { "无单位" })
                unitTypeList.add(index)
            }
        }

        lateinit var adapter: BaseArrayAdapter<String>
        adapter = BaseArrayAdapter(mContext, spUnit, data, null, { selectedPosition ->
            if (item.unitPosition != selectedPosition) {
                if (data[selectedPosition] == addUnitLabel) {
                    // The spinner returns to the stored position, or to 0 if that position is out
                    // of range, while the dialog is open.
                    spUnit.setSelection(item.unitPosition?.takeIf { it in data.indices } ?: 0)
                    showFloatingAddUnitDialog(item, etPrice, priceUnitView) {
                        // The dialog sets floatingTemporaryAssistUnit, and only a non-empty name
                        // is inserted or replaces the existing -1 row after the label.
                        item.floatingTemporaryAssistUnit?.unitName.orEmpty().takeIf { it.isNotEmpty() }
                            ?.let { newName ->
                                val addPosition = data.indexOf(addUnitLabel) + 1
                                // indexOf returns -1 when the label is absent, which makes
                                // addPosition 0. The check against 0 stops the header row from
                                // being overwritten.
                                if (addPosition > 0 && addPosition < data.size && unitTypeList.getOrNull(addPosition) == -1) {
                                    data[addPosition] = newName
                                } else {
                                    data.add(addPosition, newName)
                                    unitTypeList.add(addPosition, -1)
                                }
                                adapter.notifyDataSetChanged()
                                item.unitPosition = addPosition
                                spUnit.setSelection(addPosition)
                            }
                    }
                    return@BaseArrayAdapter
                }
                val type = unitTypeList.getOrNull(selectedPosition)
                when (type) {
                    -2 -> {
                        // This is recorded before the unit is cleared. A full rebind is needed
                        // only when a temporary unit row has to disappear from the list.
                        val hasTemporaryAssistUnit = item.floatingTemporaryAssistUnit != null
                        item.floatingTemporaryAssistUnit = null
                        FloatingConversionUtils.clearAddedAssistUnitFlags(item)
                        item.baseUnitName = null
                        item.assistUnitName = null
                        item.floatingPriceUnitName = null
                        // Resetting to the no-unit state empties every quantity and unit field,
                        // and float is set to 1.
                        item.floatingBaseNum = ""
                        item.floatingAssistNum = ""
                        item.baseNum = ""
                        item.assistUnitNum = ""
                        item.unitId = null
                        item.unitName = "无单位"
                        item.ratio = null
                        item.num = ""
                        item.transMoney = null
                        item.float = 1
                        item.add = false
                        item.unitPosition = selectedPosition
                        updateFloatingPrice(
                            item,
                            etPrice,
                            priceUnitView,
                            priceUnitName = null,
                        )
                        if (hasTemporaryAssistUnit) {
                            notifyDataSetChanged()
                        }
                    }
                    -1 -> {
                        val assist = item.floatingTemporaryAssistUnit
                        // The row is acted on only while it still names the item's temporary
                        // assist unit. The true flag marks it as that temporary unit.
                        if (assist != null && assist.unitName == data[selectedPosition]) {
                            FloatingConversionUtils.selectUnitForValidation(item, assist, personType, true)
                            item.unitPosition = selectedPosition
                            updateFloatingPrice(
                                item,
                                etPrice,
                                priceUnitView,
                                priceUnitName = null,
                            )
                        }
                    }
                    else -> {
                        val index = type ?: return@BaseArrayAdapter
                        // An index with no matching SKU unit leaves the item and the selection
                        // unchanged.
                        val unit = units.getOrNull(index) ?: return@BaseArrayAdapter
                        FloatingConversionUtils.selectUnitForValidation(item, unit, personType, false)
                        item.unitPosition = selectedPosition
                        updateFloatingPrice(
                            item,
                            etPrice,
                            priceUnitView,
                            priceUnitName = null,
                        )
                    }
                }
            }
        }, null).also {
            it.ignoreTv = addUnitLabel
            it.setDefaultText("选择")
        }
        spUnit.adapter = adapter
        // The saved position is clamped to the current list, and out of range or null becomes the
        // header row, before it is written back and shown.
        val position = item.unitPosition?.takeIf { it in data.indices } ?: 0
        item.unitPosition = position
        spUnit.setSelection(position, false)
    }

    /**
     * Runs onAdded only after a unit is accepted, and the caller relies on this to update its
     * spinner rows. Cancelled, empty or duplicate input never triggers it.
     */
    private fun showFloatingAddUnitDialog(
        item: ProductBean,
        etPrice: EditText,
        priceUnitView: TextView,
        onAdded: () -> Unit,
    ) {
        val baseUnit = FloatingConversionUtils.baseUnit(item)
        // A base unit is requested when none exists, or when baseUnitName is set but names no unit
        // on the item.
        val shouldAskBaseUnit = baseUnit == null || (
            !item.baseUnitName.isNullOrEmpty() &&
                FloatingConversionUtils.unitByName(item, item.baseUnitName) == null
            )
        if (shouldAskBaseUnit) {
            SimpleUnitBaseDialog(mContext) { unitName ->
                if (unitName.isNullOrEmpty()) return@SimpleUnitBaseDialog
                // A name that matches an existing unit is rejected with a toast, and the item is
                // left unchanged.
                if (FloatingConversionUtils.unitByName(item, unitName) != null) {
                    ToastUtils.showToast("单位名称重复")
                    return@SimpleUnitBaseDialog
                }
                // The new base unit is given ratio "1" and the item's current sale and cost
                // prices. These are the same argument slots that the second dialog fills with
                // ratio, name, sale price, cost price and unitFlag.
                val addedUnit = FloatingConversionUtils.addUnit(
                    item,
                    ProductUnitBean(
                        null, null, 1, null, "1", null, null, null, null, null,
                        null, null, unitName, item.unitPrice, null, null, null, null, item.costPriceLocal, 1,
                    ),
                    true,
                )
                FloatingConversionUtils.selectUnitForValidation(item, addedUnit, personType, false)
                updateFloatingPrice(item, etPrice, priceUnitView, null)
                onAdded.invoke()
            }.show()
            return
        }

        SimpleUnitEditDialog(
            mContext,
            "Add",
            baseUnit?.unitName,
        ).enableFloatingConversion(
            item.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList,
            item.floatingTemporaryAssistUnit,
        ) { unitName, ratio, isSale, unitFlag ->
            if (!unitName.isNullOrEmpty() && !ratio.isNullOrEmpty()) {
                if (FloatingConversionUtils.unitByName(item, unitName) != null) {
                    ToastUtils.showToast("单位名称重复")
                    return@enableFloatingConversion
                }
                val baseUnit2 = baseUnit
                // A cost user converts from the base unit's cost and falls back to the SKU cost.
                // Any other user converts from the base unit's sale price.
                val basePrice = if (personType == 2) {
                    baseUnit2?.costPrice ?: item.simpleGoodsSkuVOList?.firstOrNull()?.costPrice
                } else {
                    baseUnit2?.unitSalePrice
                }
                // When the base price is missing or blank, this gives "", and the unit is still
                // selected with that empty price.
                val computedPrice = getTransMoneyByPrice(basePrice, ratio)
                // The computed price fills only the slot for the current personType. The true flag
                // is the same one used when the temporary row is reselected.
                FloatingConversionUtils.selectUnitForValidation(
                    item,
                    ProductUnitBean(
                        null, null, null, isSale, ratio, null, null, null, null, null,
                        null, null, unitName, if (personType == 1) computedPrice else null,
                        null, null, null, null, if (personType == 2) computedPrice else null, unitFlag,
                    ),
                    personType,
                    true,
                )
                updateFloatingPrice(item, etPrice, priceUnitView, null)
                onAdded.invoke()
            }
        }.show()
    }

    private fun updateFloatingPrice(
        item: ProductBean,
        etPrice: EditText,
        priceUnitView: TextView,
        priceUnitName: String? = null,
    ) {
        etPrice.setText(
            MpsUtils.changeValue(
                if (personType == 2) item.costPriceLocal else item.unitPrice
            )
        )
        etPrice.setSelection(etPrice.text.length)
        // The label comes from the first non-null of the explicit name, the unit that
        // FloatingConversionUtils reports for pricing, floatingPriceUnitName and unitName.
        val unitName = priceUnitName
            ?: FloatingConversionUtils.priceUnit(item)?.unitName
            ?: item.floatingPriceUnitName
            ?: item.unitName
        // The no-unit placeholder and empty names show no label. A name such as "kg" shows "元/kg".
        val displayUnitName = unitName?.takeIf { it != "无单位" }
        priceUnitView.text = displayUnitName?.takeIf { it.isNotEmpty() }?.let { "元/$it" }.orEmpty()
        priceUnitView.visibility = if (priceUnitView.text.isNotEmpty()) View.VISIBLE else View.GONE
        // The right padding is widened only while the label is visible, and it returns to 1dp when
        // the label is hidden.
        val rightPadding = if (priceUnitView.text.isNotEmpty()) {
            mContext.resources.getDimensionPixelSize(R.dimen.dp_52)
        } else {
            mContext.resources.getDimensionPixelSize(R.dimen.dp_1)
        }
        etPrice.setPadding(
            mContext.resources.getDimensionPixelSize(R.dimen.dp_1),
            etPrice.paddingTop,
            rightPadding,
            etPrice.paddingBottom,
        )
    }

    /**
     * Returns "" when either input is blank, so callers can store the result directly without a
     * null check.
     */
    fun getTransMoneyByPrice(unitPrice: String?, baseNum: String?): String {
        if (unitPrice.isNullOrBlank() || baseNum.isNullOrBlank()) return ""
        val pricePrecision = MpsUtils.getPricePrecision()
        // Uses the same operation code 3 as the cost calculation in convert, with the rounding
        // mode and scale from the configured price precision.
        return SimpleArith.stringArith2(unitPrice, baseNum, 3, pricePrecision.round, pricePrecision.scale)
    }

    var type = 0
}
