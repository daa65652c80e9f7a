/*
 * Sets the JVM facade class name and defines the first page number.
 */
@file:JvmName("SimpleDistributionListFragmentKt")

package com.talderia.simple_order.order

private const val FIRST_PAGE_NO = 1
