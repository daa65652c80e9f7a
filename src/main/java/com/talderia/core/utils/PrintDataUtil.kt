package com.talderia.core.utils

import kotlin.math.max

/**
 * Builds the extra values a bill's print template reads (its printMap, [hash]): column widths fitted
 * to the longest cell, and text wrapped to the paper's width. Widths count a Chinese character as 2.
 */
class PrintDataUtil {

    val hash = HashMap<String, Any>()

    fun addPrintMap(key: String, value: Any) {
        hash[key] = value
    }

    /** Width of a column: the longest of its title and the values [value] reads from the rows. */
    fun <T> getMaxL(title: String, list: List<T>?, value: (T) -> String?): Int =
        list.orEmpty().fold(MpsUtils.getChineseLength(title)) { acc, row -> max(acc, MpsUtils.getChineseLength(value(row))) }

    /** As above, also fitting the column's [total]. */
    fun <T> getMaxL(title: String, total: String?, list: List<T>?, value: (T) -> String?): Int =
        max(getMaxL(title, list, value), MpsUtils.getChineseLength(total))

    /** Keeps the widths of a table's columns, in column order, under [key]. */
    fun setLinesLength(lengths: IntArray, key: String) {
        hash[key] = lengths.toList()
    }

    /** Puts the texts on as few lines as the paper allows, in order, two spaces apart. */
    fun setAutoWrap(texts: Array<String>): List<String> {
        val width = if (PrintSetUtils.isBigPrint()) PrintSetUtils.getPageChineseBigSize() else PrintSetUtils.getPageChineseSize()
        val lines = ArrayList<String>()
        var line = ""
        texts.forEach {
            val joined = if (line.isEmpty()) it else "$line  $it"
            if (line.isNotEmpty() && MpsUtils.getChineseLength(joined) > width) {
                lines.add(line)
                line = it
            } else {
                line = joined
            }
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }
}
