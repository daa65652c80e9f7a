/*
 * Binds each product attribute to one row, which is either a free-text input or a tap-to-choose
 * value, and keeps its own copy of the list passed to setNewData for getAllData. Typing in a text
 * row writes straight into that row's bean through a per-row watcher, so getAllData shows edits
 * without a separate save step. canOperation switches every row between edit and view mode, so set
 * it before data is bound or refreshed, because convert reads it on each bind.
 */
package com.talderia.simple_order.my

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductAttributeBean
import com.talderia.simple_order.R

/**
 * @description 商品属性
 */
class ProductAttributesAdapter : BaseQuickAdapter<ProductAttributeBean, BaseViewHolder>(R.layout.item_product_attribute) {

    /**
     * Copy made in setNewData that holds the same bean objects the rows edit; getAllData and
     * hasVisibleItem both read it.
     */
    private var allAttributeList = ArrayList<ProductAttributeBean>()
    var canOperation = true
    private val viewModeEmptyHint = "暂无内容"

    @SuppressLint("SuspiciousIndentation")
    override fun convert(holder: BaseViewHolder, bean: ProductAttributeBean) {
        val tvAttributeValue = holder.getView<TextView>(R.id.tv_text) // 属性值（枚举类型）
        val tvAttributeName = holder.getView<TextView>(R.id.tv_menu) // 属性名称
        val edtAttributeValue = holder.getView<EditText>(R.id.edit_name) // 属性值（文本类型）
        val llAttributeSelect = holder.getView<View>(R.id.ll_select)

        // 统一处理编辑状态
        edtAttributeValue.isEnabled = canOperation
        // Child clicks on the value text and the arrow are registered only in edit mode.
        if (canOperation) {
            holder.addOnClickListener(R.id.tv_text)
            holder.addOnClickListener(R.id.iv_attribute_arrow)
        }
        holder.getView<View>(R.id.iv_attribute_arrow).visibility = if (canOperation) View.VISIBLE else View.GONE

        // 防止重复绑定导致的显示异常
        val oldWatcher = edtAttributeValue.tag
        if (oldWatcher is SimpleTextWatcher) {
            edtAttributeValue.removeTextChangedListener(oldWatcher)
        }
        val newWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                bean.let {
                    it.attributeValue = s.toString().trim()
                    it.attributeValueId = ""
                }
            }
        }
        // The watcher is attached before the setText below, so binding a text row also fires it:
        // the bean's value is rewritten as trimmed text and attributeValueId is cleared.
        edtAttributeValue.addTextChangedListener(newWatcher)
        edtAttributeValue.tag = newWatcher

        // 属性名称
        val attributeName = bean.attributeName ?: ""
        if (bean.isRequired == true && attributeName.isNotEmpty()) { // 必填标*
            val requiredName = "$attributeName*"
            val spannableString = SpannableString(requiredName)
            // For the name "Size" the text becomes "Size*" and the span covers index 4 to 5, so
            // only the asterisk turns red.
            spannableString.setSpan(ForegroundColorSpan(Color.RED), attributeName.length, requiredName.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            tvAttributeName.text = spannableString
        } else { // 普通
            tvAttributeName.text = attributeName
        }

        // Type 0 is the text input, and any other value, including null, shows the selection row
        // instead.
        when (bean.controlType) {
            0 -> { // 文本框
                edtAttributeValue.visibility = View.VISIBLE
                llAttributeSelect.visibility = View.GONE
                edtAttributeValue.hint = if (canOperation) "请输入" else viewModeEmptyHint // 展示页没数据显示“暂无内容”
                edtAttributeValue.setText(bean.attributeValue)
            }

            else -> { // 默认类型
                edtAttributeValue.visibility = View.GONE
                llAttributeSelect.visibility = View.VISIBLE
                tvAttributeValue.hint = if (canOperation) "请选择" else viewModeEmptyHint
                tvAttributeValue.text = if (TextUtils.isEmpty(bean.attributeValue)) "" else bean.attributeValue
            }
        }

        holder.getView<View>(R.id.line).visibility = View.VISIBLE
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun setNewData(data: MutableList<ProductAttributeBean>?) {
        allAttributeList = ArrayList(data ?: emptyList())
        super.setNewData(allAttributeList)

    }

    fun hasVisibleItem(): Boolean {
        return allAttributeList.isNotEmpty()
    }

    fun getAllData() = allAttributeList

}
