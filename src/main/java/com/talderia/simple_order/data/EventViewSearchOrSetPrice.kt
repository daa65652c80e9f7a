/*
 * Bundles an integer type with an optional EditText, product, position and extra map, and a
 * personType that defaults to 0.
 */
package com.talderia.simple_order.data

import android.widget.EditText
import com.talderia.core.data.ProductBean

data class EventViewSearchOrSetPrice(
    var type: Int,
    var editText: EditText? = null,
    var item: ProductBean? = null,
    var position: Int? = null,
    var personType: Int = 0,
    var extra: Map<String, Any?>? = null
)
