/*
 * Maps a history unit to its unitGroupName, using an empty string for null.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.HistoryUnitData

internal object HistoryUnitGroupNameMapper: Function1<HistoryUnitData, String> {
                                                           override fun invoke(it: HistoryUnitData): String = it.unitGroupName.orEmpty()
}
