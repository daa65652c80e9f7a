/*
 * Confirms deleting an address row: removes it from the fragment's list, moves the default flag if
 * needed, updates the adapter's first-address id, then redraws.
 */
package com.talderia.simple_order.come_and_go

import com.talderia.core.dialog.BtnMsgOkListener

class AddressDeleteConfirmListener internal constructor(
    private val item: AdapterData,
    private val fragment: SimpleCustomerAddFragment,
    private val position: Int,
    private val adapter: Adapter
) : BtnMsgOkListener {

    override fun onBtnOkClick() {
        // Read before removal, since the item leaves the list on the next line.
        val wasDefault = (item as? AddressAdapterData)?.isDefault == true
        fragment.adapterDataList.removeAt(position)
        // The first remaining address inherits the default flag
        if (wasDefault) {
            val firstAddress = fragment.adapterDataList.firstOrNull { it is AddressAdapterData } as? AddressAdapterData
            firstAddress?.isDefault = true
        }
        // Recomputed because the deleted row may have been the first address.
        fragment.adapter?.firstAddressUniqueId = (
            (fragment.adapterDataList.first { it is AddressAdapterData } as AddressAdapterData).uniqueId
        )
        adapter.notifyDataSetChanged()
    }
}
