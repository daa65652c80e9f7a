/*
 * Predicate that matches a value bean whose attributeValue equals the captured name exactly; a
 * null attributeValue never matches.
 */
package com.talderia.simple_order.my

import com.talderia.simple_order.data.SaleCategoryAttributeValueBean

internal class AttributeValueMatcher(private val attributeValueName: String) : Function1<SaleCategoryAttributeValueBean, Boolean> {
                                                                    override fun invoke(it: SaleCategoryAttributeValueBean): Boolean =
                                    attributeValueName == it.attributeValue
}
