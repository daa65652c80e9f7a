/*
 * @Parcelize writes every constructor field, isSelect included; select is just a second name for
 * isSelect.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A cloud printer template and how many copies it prints. */
@Parcelize
data class YunPrintTemplateData(
    var id: String? = null,
    var templateName: String? = null,
    var billType: Int? = null,
    var billTypeStr: String? = null,
    var contentStr: String? = null,
    var copies: Int? = null,
    var jobFile: String? = null,
    var isSelect: Boolean = false
) : Parcelable {
    /**
     * isSelect's JVM setter is setSelect, which select's default setter would also take, so
     * JvmName renames both accessors to selectAlias.
     */
    var select: Boolean
        @JvmName("selectAlias") get() = isSelect
        @JvmName("selectAlias") set(value) { isSelect = value }
}
