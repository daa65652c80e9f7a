/*
 * Holds a single compile-time order type constant, which Kotlin inlines at each use site.
 */
package com.talderia.core.data

const val order_type_hx = 3 //核销
