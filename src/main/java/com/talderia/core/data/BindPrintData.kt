package com.talderia.core.data

/** A printer bound to the shop: how it connects, its brand and the bill types it prints. */
data class BindPrintData(
    var id: String? = null,
    var printDeviceId: String = "",
    var printDeviceName: String? = null,
    var connectionString: String? = null,
    var connectType: Int? = null,
    var printerType: String? = null,
    var printerTypeStr: String? = null,
    var printTypeNameStr: String? = null,
    var remark: String? = null,
    var remarkStr: String? = null,
    var isDefault: Boolean? = null,
    var billType: ArrayList<Any>? = null,
    var billTypes: ArrayList<Int>? = null,
    var billTypeVOS: ArrayList<BillTypeData>? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<BindPrintData>(BindPrintData::class.java)
}
