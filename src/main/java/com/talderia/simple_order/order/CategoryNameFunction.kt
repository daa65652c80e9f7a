/*
 * Maps a category link to its category name, or empty text when the name is null.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.GoodsCategoryLinkDTOBean

object CategoryNameFunction : (GoodsCategoryLinkDTOBean) -> CharSequence {
    override fun invoke(it: GoodsCategoryLinkDTOBean): String {
        return it.categoryName ?: ""
    }
}
