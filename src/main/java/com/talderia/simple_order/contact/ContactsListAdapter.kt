/*
 * Binds each ShowContactBean to an item_contact row, using the name as the checkbox label and
 * showing the phone number beside it.
 */
package com.talderia.simple_order.contact

import android.widget.CheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.simple_order.R

/**
 *通讯录 Adapter
 */
class ContactsListAdapter : BaseQuickAdapter<ShowContactBean, BaseViewHolder>(R.layout.item_contact)  {
    override fun convert(helper: BaseViewHolder, item: ShowContactBean) {
        val check = helper.getView<CheckBox>(R.id.tv_switch)
        check.text = item.name
        // isChecked is nullable, so a null value shows as unchecked rather than failing.
        check.isChecked = item.isChecked == true
        helper.setText(R.id.tv_contact_phone,item.phoneNumber)

    }

}
