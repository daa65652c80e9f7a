/*
 * A print choice with an Int id, unlike PrintTypeDatas, which uses String ids.
 */
package com.talderia.core.data

data class PrintTypeData(
    var id: Int? = null,
    var name: String? = null
)
