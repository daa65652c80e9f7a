/*
 * Passes the text confirmed in an edit dialog to the activity's addAttribute, along with the
 * attribute id and position fixed at construction.
 */
package com.talderia.simple_order.my

import com.talderia.core.dialog.PSEditDialog

class AttributeEditBtnListener internal constructor(
    private val activity: SimpleGoodsAddActivity,
    private val attributeId: String,
    private val position: Int
) : PSEditDialog.BtnListener {
                                    override fun onBtnOkClick(data: String, useInt: Boolean) { activity.addAttribute(attributeId, data, position) }
}
