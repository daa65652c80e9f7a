package com.talderia.simple_order.my

import android.app.Dialog
import android.content.Context
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.PriceTypeItem
import com.talderia.simple_order.R

/**
 * 批量改价: choose 成本价 or one of the shop's price types and enter the new price. Confirming hands
 * (true, item with the price) for cost price, else (false, the chosen type with the new price).
 */
class SimpleChangePriceDialog(context: Context) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_simple_change_price)
    }

    fun initDialog(priceTypeList: ArrayList<PriceTypeItem>, onOk: (Boolean, PriceTypeItem) -> Unit) {
        val rgType = findViewById<RadioGroup>(R.id.rg_price_type)
        val etPrice = findViewById<EditText>(R.id.et_price)
        rgType.addView(RadioButton(context).also { it.id = 0; it.text = "成本价" })
        priceTypeList.forEachIndexed { index, item ->
            rgType.addView(RadioButton(context).also {
                it.id = index + 1
                it.text = item.priceTypeName ?: item.priceTypeId
            })
        }
        rgType.check(0)
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            val price = etPrice.text.toString().trim()
            if (price.isEmpty()) {
                ToastUtils.showToast("请输入价格")
                return@setOnClickListener
            }
            val checked = rgType.checkedRadioButtonId
            if (checked == 0) onOk(true, PriceTypeItem(price = price))
            else onOk(false, priceTypeList[checked - 1].copy(price = price))
        }
    }

    fun showDialog() {
        show()
    }
}
