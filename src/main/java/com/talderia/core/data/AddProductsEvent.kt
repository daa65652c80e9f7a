/*
 * Bundles a nullable product list with a required personType; the other fields have defaults, with
 * merge and finishSearchActivity starting as true.
 */
package com.talderia.core.data

import java.util.ArrayList

data class AddProductsEvent(
        var products: ArrayList<ProductBean>?,
        var finishSearchActivity: Boolean? = true,
        var personType: Int, var scanRecordId: String? = null,
        var merge: Boolean = true,
        var locateToAdded: Boolean = false,
)
