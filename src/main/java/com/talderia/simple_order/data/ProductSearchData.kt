/*
 * Mutable product record in which every field defaults to null and prices are held as strings.
 */
package com.talderia.simple_order.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The generated Parcelable code lets instances pass through Intents and Bundles.
 */
@Parcelize
data class ProductSearchData(
    var defaultPrice : String?=null,
    var enterPrice : String?=null,
    var goodsNum : Int?=null,
    var goodsId : String?=null,
    var manufacturerCode : String?=null,
    var unitName : String?=null,
    var unitId : String?=null,
    var isReBuyReturn : Boolean?=null,
):Parcelable
