package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A Bluetooth print template: bill type, paper size, copies and stores it applies to. */
@Parcelize
data class BluetoothPrintData(
    var manageId: String? = null,
    var contentId: String? = null,
    var billType: Int? = null,
    var billTypeStr: String? = null,
    var templateType: Int? = null,
    var templateTypeStr: String? = null,
    var printerType: Int? = null,
    var size: String? = null,
    var copies: Int? = null,
    var printInterval: Int? = null,
    var stores: ArrayList<ShopBean>? = null,
    var storeIds: ArrayList<String>? = null,
    var allTemplates: ArrayList<BluetoothPrintData>? = null,
    var content: String? = null
) : Parcelable
