/*
 * Shows one editable stock-quantity row per ProductUnitBean, with subtract and add buttons. Button
 * taps go to the item-event listener tagged FLAG_SUBTRACT_NUM or FLAG_ADD_NUM. The caller then
 * uses updateItemForInput to write a pending expression such as "10 + 5" into stockNum, and
 * inputComplete to clear the pending marks and store the final value. convert redraws each row
 * from its bean, highlighting the pending part and picking the button icons. While a row is on
 * screen, a text watcher copies typed text back into the bean and reports it through
 * mNumChangeListener.
 */
package com.talderia.simple_order.view

import android.graphics.Color
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.listener.OnItemEventListener
import com.talderia.core.utils.KeyBoardUtil
import com.talderia.core.utils.SimpleArith
import com.talderia.simple_order.R

import java.math.BigDecimal

class SimpleStockEditSpecAdapter : BaseQuickAdapter<ProductUnitBean, BaseViewHolder> (R.layout.item_simple_stock_edit_spec) {
    companion object{
        /**
         * These tags are passed as the last argument of onItemEvent so that one listener can tell
         * the two buttons apart.
         */
        const val FLAG_SUBTRACT_NUM = "flag_subtract_num"
        const val FLAG_ADD_NUM = "flag_add_num"
    }
    private var mOnItemEventListener : OnItemEventListener<ProductUnitBean>? = null
    /**
     * Called after every text change with the current stockNum; isInit is true while a pending
     * expression is marked (numTextStyleChangePosition is set).
     */
    var mNumChangeListener : ((isInit : Boolean,stockNum : String) -> Unit)? = null

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        val position = holder.adapterPosition
        val item = data[position]
        val et_num : EditText = holder.getView(R.id.et_num)
        // A new watcher is made on each attach and kept in the EditText's tag, so detach can
        // remove exactly this instance and a recycled row does not pile up watchers bound to
        // earlier items.
        val textWatcher = object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The bean, not the view, holds the value, so convert shows the typed text again
                // after rebinding; setText in convert also fires this watcher while it is
                // attached.
                item.stockNum = s.toString()
                var measureText = et_num.paint.measureText(item?.stockNum)
                // Width is the text's pixel width plus 10dp of padding on each side, with a floor
                // of 100dp: a 30dp text becomes 50dp and is raised to 100dp, while a 95dp text
                // gives 115dp.
                measureText += UIUtils.dip2px(mContext,10f) * 2
                val layoutParams = et_num.layoutParams
                // Keep the input at least 100dp wide
                if (measureText.toInt() <= UIUtils.dip2px(mContext,100f))
                    et_num.setWidth(UIUtils.dip2px(mContext,100f))
                else
                    et_num.setWidth(measureText.toInt())
                et_num.layoutParams = layoutParams
                mNumChangeListener?.invoke(item.numTextStyleChangePosition != null,item?.stockNum!!)
            }
        }
        et_num.addTextChangedListener(textWatcher)
        et_num.tag = textWatcher
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        val et_num : EditText = holder.getView(R.id.et_num)
        val watcher = et_num.tag as TextWatcher?
        if (watcher != null){
            et_num.removeTextChangedListener(watcher)
        }
    }

    override fun convert(holder: BaseViewHolder, item: ProductUnitBean) {
        val et_num  : EditText = holder.getView(R.id.et_num)
        val iv_subtract_num : ImageView = holder.getView(R.id.iv_subtract_num)
        val iv_add_num : ImageView = holder.getView(R.id.iv_add_num)

        // The span covers numTextStyleChangePosition to the end of stockNum, so position 2 on "10
        // + 5" colors " + 5"; a position at or past the length falls back to plain text.
        if (item?.numTextStyleChangePosition != null && item?.numTextStyleChangePosition!! < item.stockNum!!.length){
            val sp = SpannableString(item.stockNum)
            // 添加颜色样式
            sp.setSpan(ForegroundColorSpan(Color.parseColor("#7468F2")),item?.numTextStyleChangePosition!!,item.stockNum!!.length,Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            et_num.setText(sp)
        }else{
            // A null or empty stockNum is shown as "0", but the bean is left unchanged.
            et_num?.setText(if (item.stockNum.isNullOrEmpty())"0" else item.stockNum)
        }
        holder.setText(R.id.tv_unit,item?.unitName)

        // A null isSubtractOrAdd means no pending input, so both icons are plain; true selects the
        // subtract icon and false selects the add icon.
        if (item?.isSubtractOrAdd != null){
            if (item?.isSubtractOrAdd!!){
                iv_subtract_num.setImageResource(R.mipmap.icon_subtract_num_selected)
                iv_add_num.setImageResource(R.mipmap.icon_add_num)
            }else{
                iv_subtract_num.setImageResource(R.mipmap.icon_subtract_num)
                iv_add_num.setImageResource(R.mipmap.icon_add_num_selected)
            }
        }else{
            iv_subtract_num.setImageResource(R.mipmap.icon_subtract_num)
            iv_add_num.setImageResource(R.mipmap.icon_add_num)
        }

        // Each click closes the keyboard and moves focus off the input before reporting the view,
        // the bean, the current adapter position and the flag.
        holder.setOnClickListener(R.id.iv_subtract_num,{
            // 取消et上光标焦点
            clearFocus(holder)

            mOnItemEventListener?.onItemEvent(it,item,holder.adapterPosition,FLAG_SUBTRACT_NUM)
        }).setOnClickListener(R.id.iv_add_num,{
            // 取消et上光标焦点
            clearFocus(holder)

            mOnItemEventListener?.onItemEvent(it,item,holder.adapterPosition, FLAG_ADD_NUM)
        })
    }

    private fun clearFocus(holder: BaseViewHolder) {
        val et_num: EditText = holder.getView(R.id.et_num)
        val viewGroup = et_num.parent as ViewGroup
        KeyBoardUtil().closeInputMethod(mContext,et_num)
        et_num.clearFocus()
        // The parent takes focus so the EditText does not get it back as the first focusable view.
        viewGroup.requestFocus()
    }

    /**
     * adapter的方式显示输入后的计算结果
     */
    fun updateItemForInput(oldValue : String,diffValue : String,isSubtractOrAdd : Boolean,position: Int){
        val item = getItem(position)
        item?.isSubtractOrAdd = isSubtractOrAdd
        // The highlight starts right after the old value, which is where convert's span begins.
        item?.numTextStyleChangePosition = oldValue.length
        // Traces with oldValue "10": ("5", false) gives "10 + 5" and ("5", true) gives "10 - 5". A
        // negative diff flips the sign and uses its absolute value, so ("-3", false) gives "10 -
        // 3". A lone "-" gives "10 + " when true and "10 - " when false. An empty diff gives "10 -
        // " or "10 + ". A non-numeric diff makes BigDecimal throw.
        if (diffValue.isNotEmpty()){
            if (diffValue == "-"){
                if (isSubtractOrAdd){
                    item?.stockNum = "$oldValue + "
                }else{
                    item?.stockNum = "$oldValue - "
                }
            }else{
                val newDiffValue = BigDecimal(diffValue)
                if (isSubtractOrAdd){
                    if (newDiffValue > BigDecimal.ZERO){
                        item?.stockNum = "$oldValue - ${newDiffValue.toPlainString()}"
                    }else{
                        if (newDiffValue < BigDecimal.ZERO){
                            item?.stockNum = "$oldValue + ${newDiffValue.abs().toPlainString()}"
                        }else{
                            item?.stockNum = "$oldValue - 0"
                        }
                    }
                }else{
                    if (newDiffValue > BigDecimal.ZERO){
                        item?.stockNum = "$oldValue + ${newDiffValue.toPlainString()}"
                    }else{
                        if (newDiffValue < BigDecimal.ZERO){
                            item?.stockNum = "$oldValue - ${newDiffValue.abs().toPlainString()}"
                        }else{
                            item?.stockNum = "$oldValue + 0"
                        }
                    }
                }
            }
        }else{
            item?.stockNum = "$oldValue ${if (isSubtractOrAdd)"-" else "+"} "
        }
        notifyItemChanged(position)
    }

    /**
     * 输入完成，计算输入数量
     */
    fun inputComplete(isCompute : Boolean,oldValue : String,diffValue : String = "",isSubtractOrAdd : Boolean = false,position: Int){
        // 将输入后的计算标识置空 - 表示输入结束
        val item = getItem(position)
        item?.isSubtractOrAdd = null
        // 将变色文本的角标置空
        item?.numTextStyleChangePosition = null
        // With isCompute, stockNum becomes the result of SimpleArith.stringArith2, called with
        // mode 2 when isSubtractOrAdd is true and 1 otherwise; without isCompute, oldValue is
        // restored and diffValue is ignored.
        if (isCompute){
            // 如果确定后，重新计算stockNum
            if (isSubtractOrAdd){
                item?.stockNum = SimpleArith.stringArith2(oldValue,diffValue, 2)
            }else{
                item?.stockNum = SimpleArith.stringArith2(oldValue,diffValue, 1).toString()
            }
        }else{
            item?.stockNum = oldValue
        }
        // With both marks cleared, the redraw shows plain text and default icons.
        notifyItemChanged(position)
    }

    fun setOnItemEventListener(listener : OnItemEventListener<ProductUnitBean>){
        mOnItemEventListener = listener
    }

    fun setOnNumChangeListener(listener : (isInit : Boolean,stockNum : String) -> Unit){
        mNumChangeListener = listener
    }
}
