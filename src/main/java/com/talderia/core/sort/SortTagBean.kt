package com.talderia.core.sort

/** itemType of a sort order in the list. */
const val TYPE_SORT = 1

/** One sort order offered to the user; [id] is what the search sends. */
data class SortTagBean(
    var name: String? = null,
    var id: String? = null,
    var isSelect: Boolean = false,
    var itemType: Int = TYPE_SORT
)
