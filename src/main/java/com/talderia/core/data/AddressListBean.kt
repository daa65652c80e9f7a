/*
 * Customer address record, with every field nullable and null by default.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AddressListBean(
    //地址
    var address: String? = null,
    //客户id
    var customerId: String? = null,
    //地址id
    var id: String? = null,
    //是否默认地址
    var isDefault: Boolean? = null,
    //租户id
    var tenantId: String? = null
) : Parcelable
