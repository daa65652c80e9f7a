/*
 * Rebuilds the dialog's supplier list in place from the activity's full list, keeping the matching
 * suppliers, then refreshes the employees dialog.
 */
package com.talderia.simple_order.my

import com.talderia.simple_order.data.SimpleSupplierDataBean

internal class SupplierSearchFilter(
    private val list: ArrayList<SimpleSupplierDataBean>?,
    private val activity: SimpleGoodsManageActivity<*>
) : (String) -> Unit
{
    override fun invoke(curSearchWord: String) {
        list?.clear()
        activity.simpleSupplierDataList
            .filter { curSearchWord.isEmpty() || (it.phone?.contains(curSearchWord) ?: false) }
            .forEach { list?.add(it) }
        activity.employeesDialog?.notifyDataSetChanged()
    }
}
