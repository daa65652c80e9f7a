/*
 * Store data carried as a JsonParcelable through its CREATOR companion. The checked property is a
 * second name for isChecked, while isCheck is a separate flag.
 */
package com.talderia.core.data

/** A store (shop) of the tenant with its contact, logo, bank accounts and QR codes. */
data class ShopBean(
    var id: String? = null,
    var storeName: String? = null,
    var storageName: String? = null,
    var address: String? = null,
    var phone: String? = null,
    var printDesc: String? = null,
    var storeLogo: String? = null,
    var province: String? = null,
    var city: String? = null,
    var area: String? = null,
    var name: String? = null,
    var storeBankAccountList: ArrayList<ShopCollectionBean>? = null,
    var storeQrcodeList: ArrayList<ShopCodeBean>? = null,
    var isChecked: Boolean? = null,
    var isCheck: Boolean? = null,
    var default: Boolean? = null,
    var enable: Boolean? = null,
    var code: Int? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<ShopBean>(ShopBean::class.java)
    /**
     * Kotlin gives isChecked the JVM setter setChecked, which this property's default setter would
     * also take, so JvmName renames both accessors to checkedAlias.
     */
    var checked: Boolean?
        @JvmName("checkedAlias") get() = isChecked
        @JvmName("checkedAlias") set(value) { isChecked = value }
}
