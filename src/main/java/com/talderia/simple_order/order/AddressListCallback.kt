/*
 * Hands one address to the optional callback: the first default entry's address, or the first
 * entry's address when no default exists or the default's address is empty.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.AddressListBean

/**
 * 地址列表回调。
 *
 * 优先取"默认"地址（`isDefault == true`）；其地址为空时取首个地址。
 */
class AddressListCallback(
    private val callback: ((String) -> Unit)?
) : (List<AddressListBean>?) -> Unit {

    override fun invoke(addressList: List<AddressListBean>?) {
        var address: String? = addressList
            ?.firstOrNull { it.isDefault == true }
            ?.address
        if (address.isNullOrEmpty() && addressList != null && addressList.isNotEmpty()) {
            address = addressList.first().address
        }

        // Null or empty results are dropped, so the callback never gets an empty string.
        if (!address.isNullOrEmpty()) {
            callback?.invoke(address)
        }
    }
}
