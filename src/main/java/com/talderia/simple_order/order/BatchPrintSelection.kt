/*
 * Builds a selection order from a page list and an id-keyed map of checked items.
 */
package com.talderia.simple_order.order

/**
 * 按页面当前顺序返回用户全局勾选的条目。
 *
 * 全局勾选以 id 为键；当前页内的勾选项按页面顺序排在前面，
 * 其余不在当前页的勾选项按 [checkedMap] 的顺序追加。
 */
fun <T> orderedCheckedItems(
    pageItems: List<T>,
    checkedMap: Map<String, T>,
    idOf: (T) -> String?
): List<T> {
    if (checkedMap.isEmpty()) return emptyList()
    val ordered = ArrayList<T>(checkedMap.size)
    val seen = HashSet<String>(checkedMap.size)
    pageItems.forEach { item ->
        val id = idOf(item) ?: return@forEach
        val checked = checkedMap[id] ?: return@forEach
        // The map's value is appended, not the page item; e.g. page [A, B, C] with checked {C, X,
        // A} gives [A, C, X].
        ordered += checked
        seen += id
    }
    checkedMap.forEach { (id, item) ->
        if (id.isNotEmpty() && id !in seen) ordered += item
    }
    return ordered
}
