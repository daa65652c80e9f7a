/*
 * Describes one printer, with a mutable isChoose flag and a fallback display label.
 */
package com.talderia.core.data

data class PrintAgentPrinter(
    val id: String? = null,
    val deviceId: String? = null,
    val name: String? = null,
    val isDefault: Boolean? = null,
    val status: String? = null,
    val paperSizes: List<String>? = null,
    var isChoose: Boolean = false
) {
    /**
     * Uses name, else id, else deviceId, skipping blank values: name " " with id "P1" gives "P1",
     * and all three null gives an empty string.
     */
    fun displayName(): String = name?.takeIf { it.isNotBlank() } ?: id?.takeIf { it.isNotBlank() } ?: deviceId.orEmpty()
}
