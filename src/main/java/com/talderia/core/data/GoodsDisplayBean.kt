/*
 * Bundles a goods item's display data: sale, cost and purchase price ranges, per-spec prices, spec
 * names and stock totals by unit; every field is nullable and defaults to null.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes only constructor properties to the Parcel, so any new field must go in the
 * constructor.
 */
@Parcelize
data class GoodsDisplayBean(var appSalePrice: GoodsDisplayPriceBean? = null,
                            // 成本价格
                            var costPrice: GoodsDisplayPriceBean? = null,
                            // 采购价格
                            var purchasePrice: GoodsDisplayPriceBean? = null,
                            // 规格价格
                            var salePriceRows: MutableList<GoodsDisplayPriceBean>? = null,
                            // 规格集合
                            var specNameList: MutableList<String>? = null,
                            // 商品基础单位
                            var stockBaseUnitName: String? = null,
                            // 商品库存总数
                            var stockTotalNum: String? = null,
                            // 单位集合
                            var stockUnits: MutableList<GoodsDisplayUnitBean>? = null) : Parcelable
