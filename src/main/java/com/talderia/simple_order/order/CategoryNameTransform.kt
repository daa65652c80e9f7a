/*
 * Yields a category link's name as a CharSequence, or an empty string when the name is null.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.GoodsCategoryLinkDTOBean

internal object CategoryNameTransform : (GoodsCategoryLinkDTOBean) -> CharSequence {
    override fun invoke(it: GoodsCategoryLinkDTOBean): CharSequence {
        return it.categoryName ?: ""
    }
}
