/*
 * Holds one stock change record for a goods SKU at a storage location, with the changed
 * quantities, unit names, ratio, resulting stock, receipt type and editor details.
 */
package com.talderia.simple_order.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The Parcelize plugin writes the Parcelable code from the constructor properties. Every property
 * has a default, so a record built with no arguments has empty strings and zeros.
 */
@Parcelize
data class StockLogBean(
    var baseUnitName: String = "",
    var changeBaseNum: Int = 0,
    var changeNum: Int = 0,
    var changeType: Int = 0,
    var changeUnitName: String = "",
    var content: String = "",
    var editor: String = "",
    var editorId: String = "",
    var gmtCreate: String = "",
    var goodsId: String = "",
    var goodsName: String = "",
    var manufacturerCode: String = "",
    var picUrl: String = "",
    var ratio: Int = 0,
    var realStockNum: Int = 0,
    var receiptType: Int = 0,
    var receiptTypeStr: String = "",
    var skuId: String = "",
    var sourceNo: String = "",
    var storageId: String = "",
    var storageName: String = "",
    var tenantId: String = ""
) : Parcelable
