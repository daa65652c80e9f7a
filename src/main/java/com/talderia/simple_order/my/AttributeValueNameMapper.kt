/*
 * Maps a value bean to its attributeValue text, giving an empty string when it is null.
 */
package com.talderia.simple_order.my

import com.talderia.simple_order.data.SaleCategoryAttributeValueBean

internal object AttributeValueNameMapper: Function1<SaleCategoryAttributeValueBean, String> {
                                                                    override fun invoke(it: SaleCategoryAttributeValueBean): String =
                                    it.attributeValue.orEmpty()
}
