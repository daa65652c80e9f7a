/*
 * Renders an editable customer form as a multi-type list: a header row with name, phone, debt,
 * balance and an enable switch, address rows, and an add-address button row. Each row type is
 * bound to its own layout in init and dispatched by item type in convert. Text edits are written
 * straight back into the bound data objects through bindEditText. Set-default, delete and add
 * actions are passed out through one listener as (item, position, TYPE_* event) rather than
 * changing the list here.
 */
package com.talderia.simple_order.come_and_go

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.AppUtils
import com.talderia.core.utils.CastUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

internal class Adapter : BaseMultiItemQuickAdapter<AdapterData, BaseViewHolder>(null) {

    private var type: Int? = null // 类型
    /**
     * Only the address row whose uniqueId matches this gets the section title; all other address
     * rows show an empty title.
     */
    var firstAddressUniqueId: String? = null
    /**
     * Read once when the matching address row binds, then cleared so later rebinds do not take
     * focus again.
     */
    var pendingFocusAddressUniqueId: String? = null
    private var onItemEventListener: ((AdapterData, Int, Int) -> Unit)? = null

    companion object {
        const val TYPE_ADD = 1
        const val TYPE_DELETE = 2
        const val TYPE_SET_DEFAULT = 3
    }

    /**
     * Clears a field only when its text is exactly "0" as it gains focus, so the user types over
     * the zero; for example "0.0" or "5" are kept.
     */
    private val clearZeroOnFocusListener = View.OnFocusChangeListener { view, hasFocus ->
        val editText = view as? EditText ?: return@OnFocusChangeListener
        if (hasFocus && editText.text.toString() == "0") {
            editText.setText("")
        }
    }

    init {
        addItemType(AdapterData.TYPE_HEADER, R.layout.item_simple_come_and_go_add_header)
        addItemType(AdapterData.TYPE_ADDRESS, R.layout.item_simple_come_and_go_add_addresss)
        addItemType(
            AdapterData.TYPE_ADD_ADDRESS_BUTTON,
            R.layout.item_simple_come_and_go_add_add_address_button
        )
    }

    override fun convert(helper: BaseViewHolder, item: AdapterData) {
        when (item.itemType) {
            // CastUtil.cast relies on getItemType having matched the subclass, so each branch
            // receives its concrete type.
            AdapterData.TYPE_HEADER -> handleHeaderConvert(helper, CastUtil.cast(item))
            AdapterData.TYPE_ADDRESS -> handleAddressConvert(helper, CastUtil.cast(item))
            AdapterData.TYPE_ADD_ADDRESS_BUTTON -> handleAddAddressButtonConvert(
                helper,
                CastUtil.cast(item)
            )
        }
    }

    private fun handleHeaderConvert(helper: BaseViewHolder, item: HeaderAdapterData) {
        val etName = helper.getView<EditText>(R.id.et_name)
        val etPhone = helper.getView<EditText>(R.id.et_phone)
        val etDebt = helper.getView<EditText>(R.id.et_debt)
        val etBalance = helper.getView<EditText>(R.id.et_balance)
        // A null flag counts as editable, since only an explicit true disables the amount fields.
        val amountDisabled = item.initialAmountEditDisabled == true
        val disabledSuffix = helper.itemView.context.getString(R.string.edit_text_disabled_suffix)

        MpsUtils.setEditTextMaxInput(etName, 30)
        etPhone.inputType = InputType.TYPE_CLASS_PHONE
        etPhone.filters = arrayOf<InputFilter>(
            InputFilter.LengthFilter(20),
            InputFilter { source, start, end, _, _, _ ->
                val input = source?.subSequence(start, end)?.toString().orEmpty()
                when {
                    input.isEmpty() -> null
                    input.any { !it.isDigit() && it != '+' && it != '＋' } -> ""
                    else -> null
                }
            }
        )

        // Disabled fields get a text input type because they display the amount followed by a
        // localized suffix, which a numeric type would not represent.
        if (amountDisabled) {
            etDebt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            etBalance.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            etDebt.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            etBalance.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        etDebt.isEnabled = !amountDisabled
        etDebt.isFocusable = !amountDisabled
        etDebt.isFocusableInTouchMode = !amountDisabled
        etBalance.isEnabled = !amountDisabled
        etBalance.isFocusable = !amountDisabled
        etBalance.isFocusableInTouchMode = !amountDisabled

        bindEditText(etName, item.name.orEmpty()) { item.name = it }
        bindEditText(etPhone, item.phone.orEmpty()) { item.phone = it }
        // When disabled, the suffixed text is shown but the callback ignores changes, so the
        // suffix never reaches initialDebtAmount.
        bindEditText(etDebt, if (amountDisabled) "${item.initialDebtAmount.orEmpty()}$disabledSuffix" else item.initialDebtAmount.orEmpty(), filterInput = !amountDisabled) {
            if (!amountDisabled) item.initialDebtAmount = it
        }
        bindEditText(etBalance, if (amountDisabled) "${item.initialBalanceAmount.orEmpty()}$disabledSuffix" else item.initialBalanceAmount.orEmpty(), filterInput = !amountDisabled) {
            if (!amountDisabled) item.initialBalanceAmount = it
        }
        // Listeners are reassigned on every bind because recycled views may still hold the other
        // mode's listener.
        etDebt.onFocusChangeListener = if (amountDisabled) null else clearZeroOnFocusListener
        etBalance.onFocusChangeListener = if (amountDisabled) null else clearZeroOnFocusListener

        // The enabled state is kept as the string "1" or "0", not a boolean.
        helper.setChecked(R.id.swc_customer_switch_enable, item.isEnabled == "1")
        helper.setGone(
            R.id.ll_customer_enable,
            MpsUtils.hasPermissionCheck("appCustom_300006")
        )
        helper.setOnCheckedChangeListener(R.id.swc_customer_switch_enable) { _, isChecked ->
            item.isEnabled = if (isChecked) "1" else "0"
        }
    }

    private fun handleAddressConvert(helper: BaseViewHolder, item: AddressAdapterData) {
        // 设置标题
        helper.setText(
            R.id.tv_address_title,
            if (item.uniqueId == firstAddressUniqueId) "收货地址" else ""
        )

        // 设置是否默认
        if (item.isDefault == true) {
            helper.setGone(R.id.iv_default_address_flag, true)
            helper.setGone(R.id.tv_set_default, false)
        } else {
            helper.setGone(R.id.iv_default_address_flag, false)
            helper.setGone(R.id.tv_set_default, true)
        }

        // 设置收货地址
        val etAddress = helper.getView<EditText>(R.id.et_address)
        bindEditText(etAddress, item.address.orEmpty()) { item.address = it }

        etAddress.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                return@setOnFocusChangeListener
            }
            val recyclerView = helper.itemView.parent as? RecyclerView ?: return@setOnFocusChangeListener
            // Posting defers scrolling until after the focus change is handled and the view is
            // laid out.
            etAddress.post {
                scrollEditTextAboveKeyboard(recyclerView, etAddress)
            }
        }

        // Only one pending focus request is honoured, for the row whose uniqueId matches.
        if (item.uniqueId == pendingFocusAddressUniqueId) {
            pendingFocusAddressUniqueId = null
            etAddress.post {
                MpsUtils.requestFocus(etAddress)
                helper.itemView.parent?.let {
                    scrollEditTextAboveKeyboard(it as? RecyclerView ?: return@let, etAddress)
                }
            }
        }

        helper.setOnClickListener(R.id.tv_set_default) {
            onItemEventListener?.invoke(item, helper.adapterPosition, TYPE_SET_DEFAULT)
        }

        helper.setOnClickListener(R.id.tv_delete) {
            onItemEventListener?.invoke(item, helper.adapterPosition, TYPE_DELETE)
        }
    }

    private fun handleAddAddressButtonConvert(
        helper: BaseViewHolder,
        item: AddAddressButtonAdapterData
    ) {
        helper.itemView.setOnClickListener {
            onItemEventListener?.invoke(item, helper.adapterPosition, TYPE_ADD)
        }
    }

    fun setType(type: Int) {
        this.type = type
    }

    fun setOnItemEventListener(listener: ((AdapterData, Int, Int) -> Unit)? = null) {
        onItemEventListener = listener
    }

    /**
     * Views are recycled, so the previous watcher is kept in the tag and removed first; otherwise
     * edits would still write into the item bound earlier.
     */
    private fun bindEditText(
        editText: EditText,
        value: String,
        filterInput: Boolean = false,
        onChanged: (String) -> Unit
    ) {
        (editText.tag as? TextWatcher)?.let { editText.removeTextChangedListener(it) }
        // The text is only set when it differs, which avoids resetting a field the user is typing
        // in. The new watcher is added after setText, so programmatic text never reaches
        // onChanged.
        if (editText.text.toString() != value) {
            editText.setText(value)
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // For enabled amount fields, AppUtils.checkInputValue is applied to the editable
                // before its text is passed to onChanged.
                if (filterInput) {
                    AppUtils.checkInputValue(s, 10, 4)
                }
                onChanged(s?.toString().orEmpty())
            }
        }
        editText.addTextChangedListener(watcher)
        editText.tag = watcher
    }
}
