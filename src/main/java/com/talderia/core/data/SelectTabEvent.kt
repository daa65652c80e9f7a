/*
 * Holds one nullable, mutable tab position; data class equality compares only it.
 */
package com.talderia.core.data

data class SelectTabEvent(var position: Int?)
