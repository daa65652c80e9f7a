/*
 * Holds a read-only id and name, both null by default.
 */
package com.talderia.core.data

class CustomerTypeAdd(
    val id: String? = null,
    val name: String? = null
)
