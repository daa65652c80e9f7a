/*
 * Pairs a printer brand's Int ID with its display name.
 */
package com.talderia.core.data

data class PrinterBrandData(var printerType: Int? = null,// 品牌ID
                            var printerTypeName: String? = null// 品牌名称
)
