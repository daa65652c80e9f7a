/*
 * One store bank account with its bank, account, payee and print address, parcelled by @Parcelize.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ShopCollectionBean(
    var storeId: String? = null,
    var bank: String? = null,
    var account: String? = null,
    var payee: String? = null,
    var printAddress: String? = null
) : Parcelable
