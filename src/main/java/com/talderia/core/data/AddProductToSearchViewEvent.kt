/*
 * Event carrying a product with two flags that default to false; the product has no default and
 * must be passed.
 */
package com.talderia.core.data

data class AddProductToSearchViewEvent(
    var product: ProductBean?,
    var isDown: Boolean? = false,
    var fromScan: Boolean? = false
)
