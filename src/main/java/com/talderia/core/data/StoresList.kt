/*
 * A Parcelable store option with id, name and isCheck; checked reads and writes isCheck.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class StoresList(
    var id: String? = null,
    var name: String? = null,
    var isCheck: Boolean? = null
) : Parcelable {
    var checked: Boolean?
        @JvmName("checkedAlias") get() = isCheck
        @JvmName("checkedAlias") set(value) { isCheck = value }
}
