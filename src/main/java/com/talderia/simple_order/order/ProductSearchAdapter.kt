/*
 * Binds ProductBean rows of a product search list, showing picture, price, stock and an editable
 * quantity. The minus and plus buttons and losing focus on the quantity field all pass the new
 * value to checkStockAndCalculateAfterNum. That method may clamp the value to stock, then writes
 * it to the field and the item and recomputes the line amount through getTransMoney. After each
 * such change the callback set by setEditNumDoneListener gets the item. Rows are recycled, so
 * convert keeps its text watcher and layout listener in view tags and removes them before binding
 * again.
 */
package com.talderia.simple_order.order

import android.text.Editable
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.addInputVisibleListener
import com.talderia.core.utils.numAddStr
import com.talderia.core.utils.numMulStr
import com.talderia.core.utils.numSubStr
import com.talderia.simple_order.R

import java.math.RoundingMode

class ProductSearchAdapter : BaseQuickAdapter<ProductBean, BaseViewHolder>(R.layout.item_product_search) {

    /**
     * Pixel width given to the picture slot when the item has a picture; items without one get
     * width 0, which collapses the slot.
     */
    val picWidth = UIUtils.dip2px(GlobalApplication.getContext(), 75)
    /**
     * With 1, quantities are capped at the stock maximum; with any other value only negative
     * quantities are checked. With 2, the price is also masked unless MpsUtils.hasCostPricePower()
     * is true.
     */
    var personType = 1
    var tempText : String? = null

    var showCheckBox: Boolean = false

    /**
     * When true, checkStockAndCalculateAfterNum skips every stock check and keeps the value as
     * given.
     */
    val overSell = MpsUtils.hasConfigCheck("simple_allot_oversell")
    /**
     * Chooses HALF_UP (true) or DOWN (false) rounding for the line amount in getTransMoney.
     */
    var roundMode = MpsUtils.hasConfigCheck("simple_amount_precision")
    /**
     * Called with the item after a button press, or after a focus-lost commit that changed the
     * quantity.
     */
    private var editNumDoneListener: ((ProductBean)->Unit)? = null
    override fun convert(helper: BaseViewHolder, item: ProductBean) {
        val et_num = helper.getView<EditText>(R.id.et_num)
        helper.setText(R.id.tv_code, item.manufacturerCode)
        helper.setText(R.id.tv_name, item.goodsName)

        item.simpleGoodsSkuVOList?.run {
            val simpleGoodsSkuVO = this.firstOrNull()
            val li = simpleGoodsSkuVO?.simpleGoodsUnitVOList
        }

        var price = "¥ ${MpsUtils.changeValue(item.unitPrice)}"
        if (personType == 2 && !MpsUtils.hasCostPricePower()) {
            price = "¥ ***"
        }
        val unitName = item.unitName
        price = if (unitName.isNullOrEmpty()) {
            price
        } else {
            price + "/${item.unitName}"
        }
        helper.setText(R.id.tv_price, price)
        helper.setText(R.id.tv_storage, "剩: ${item.stockStr}")

        val ivPic = helper.getView<View>(R.id.iv_pic) as ImageView
        val isDefault = (item.picUrl.isNullOrEmpty() && item.picUrls.isNullOrEmpty())
        if (isDefault) {
            ivPic.layoutParams.width = 0
            ivPic.setImageResource(R.color.transparent)
        } else {
            ivPic.layoutParams.width = picWidth
            // Fall back to the first picture of the list when no main picture is set
            val picUrl = if (item.picUrl.isNullOrEmpty()) {
                if (!item.picUrls.isNullOrEmpty()) item.picUrls?.get(0)?.picUrl else item.picUrl
            } else {
                item.picUrl
            }
            MKImage.loadRoundImageView(mContext, MpsUtils.dealPicUrl(picUrl),ivPic, 10)

        }
        helper.setGone(R.id.tv_name, !(item.goodsName.isNullOrEmpty() && isDefault))
        helper.setGone(R.id.tv_code, !(item.manufacturerCode.isNullOrEmpty() && isDefault))
        helper.addOnClickListener(R.id.iv_pic)

        val btnSub = helper.getView<Button>(R.id.btn_sub)
        btnSub.setOnClickListener {
            var anString = numSubStr(item.num, "1")
            checkStockAndCalculateAfterNum(anString, 2, et_num, item)
            editNumDoneListener?.invoke(item)
        }
        val btnAdd = helper.getView<Button>(R.id.btn_add)
        btnAdd.setOnClickListener {
            var anString = numAddStr(item.num, "1")
            checkStockAndCalculateAfterNum(anString, 1, et_num, item)
            editNumDoneListener?.invoke(item)
        }

        // Drop listeners left over from a recycled view before adding new ones
        if (et_num.getTag(R.id.tag_first) is SimpleTextWatcher) {
            et_num.removeTextChangedListener(et_num.getTag(R.id.tag_first) as SimpleTextWatcher)
            // The layout listener is removed inside the same check, because tag_first and
            // tag_second are always set together at the end of convert.
            et_num?.viewTreeObserver?.removeOnGlobalLayoutListener(et_num.getTag(R.id.tag_second) as ViewTreeObserver.OnGlobalLayoutListener)
        }
        // Set before the new watcher is attached, so this bind-time text does not reach it.
        et_num.setText(MpsUtils.changeValue(item.num))
        val textWatcher = object : SimpleTextWatcher(){
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                Log.d("-->--", "afterTextChanged: $s")
                AppUtils.checkInputValue(s,7,4)
            }
        }
        // Losing focus commits the typed value, with blank read as "0", and recalculates only if
        // it differs from the item's quantity. Gaining focus on "0" clears the field shortly
        // after, so typing replaces it.
        val focusChange = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                if (et_num.text.toString() == "") {
                    et_num.setText("0")
                }
                val amountStr = et_num.text.toString().trim()
                val d0 = MpsUtils.toDouble(item.num)
                val d = MpsUtils.toDouble(amountStr)
                if (d0 != d) {
                    checkStockAndCalculateAfterNum(amountStr, 3, et_num, item)
                    editNumDoneListener?.invoke(item)
                }
            } else if (et_num.text.toString() == "0") {
                et_num?.postDelayed({
                    et_num.setText("")
                },100)
            }
        }
        et_num.addTextChangedListener(textWatcher)
        et_num.onFocusChangeListener = focusChange
        et_num.setTag(R.id.tag_first,textWatcher)
        // The callback clears focus, which runs the focus-lost commit above, so the typed value is
        // saved without the user leaving the field.
        val second = addInputVisibleListener(helper.itemView, et_num, {
            Log.d("-->--", "convert: ${item.manufacturerCode}")
            et_num.clearFocus()
        })
        et_num.setTag(R.id.tag_second, second)

    }

    /**
     * isAddOrSub is 1 for plus, 2 for minus and 3 for typed input; only 3 passes true to
     * item.getMaxNum.
     */
    fun checkStockAndCalculateAfterNum(
        anString: String,
        isAddOrSub: Int,
        et_num: EditText,
        item: ProductBean
    ) {
        var anString = anString
        if (!overSell) {
            if (personType == 1) {
                // Example: with a maximum of "5", a result of "8" is replaced by "5" and a toast
                // is shown.
                if (MpsUtils.toDouble(anString) > MpsUtils.toDouble(item.getMaxNum(isAddOrSub == 3))) {
                    anString = item.getMaxNum(isAddOrSub == 3)
                    ToastUtils.showToast("库存不足")
                }
            } else {
                if (MpsUtils.toDouble(anString) < 0) {
                    // Example: "-8" with a maximum of "5" becomes "-5"; a maximum of "0" gives "0"
                    // instead of "-0".
                    if (MpsUtils.toDoubleAbsolute(anString) > MpsUtils.toDouble(item.getMaxNum(isAddOrSub == 3))) {
                        val originNum = item.getMaxNum(isAddOrSub == 3)
                        anString = if (originNum == "0") "0" else "-$originNum"
                        ToastUtils.showToast("库存不足")
                    }
                }
            }
        }
        // Record the last committed quantity (of any row).
        tempText = anString
        et_num.setText(MpsUtils.changeValue(anString))
        // Puts the cursor at the end of the rewritten text.
        et_num.setSelection(et_num.text?.length ?: 0)
        // Stores the quantity on the item so a rebind of this row shows it, and derives the amount
        // from the same value.
        item.num = anString
        item.transMoney = getTransMoney(item.unitPrice, anString)
    }

    /**
     * Multiplies the price by the quantity as strings with the configured rounding, then formats
     * the result with MpsUtils.changeValue.
     */
    fun getTransMoney( unitPrice: String?,num: String?): String? {
        return MpsUtils.changeValue(
            numMulStr(
                unitPrice,
                num,
                if (roundMode) RoundingMode.HALF_UP else RoundingMode.DOWN
            )
        )
    }

    fun setEditNumDoneListener(listener: (ProductBean) -> Unit) {
        this.editNumDoneListener = listener
    }


}
