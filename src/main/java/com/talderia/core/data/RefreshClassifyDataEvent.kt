/*
 * Signals a ClassifyData change: type holds one of the constants below, with the affected ids and
 * a map of new data.
 */
package com.talderia.core.data

class RefreshClassifyDataEvent(var type: Int, var idList: List<String> = listOf(), var newDataMap: Map<String, ClassifyData> = mapOf()) {

  companion object {
      const val TYPE_DELETE = 2
      const val TYPE_UPDATE = 3
      const val TYPE_ADD = 1
      const val TYPE_UPDATE_ORDER = 4
  }
}
