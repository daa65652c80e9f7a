/*
 * Pads or cuts each column to its print width and joins the columns with the separator. Columns
 * come in groups of four items, and a trailing group of fewer than four items is ignored.
 */
package cn.synerel.dw.bluetoothprinterlib.velocity

/**
 * 模板工具：把几列文字排成一行。宽度按打印字符计，汉字等非 Latin-1 字符占 2。
 */
class RowTool {

    /**
     * @param separator 列与列之间的字符
     * @param columns 每列 4 项：文字、宽度、列前空格数、对齐（left / right）。
     * 文字超出宽度时截断。例如 format("", "总数:3", "10", "0", "left", "总额:9元", "10", "0", "right")
     * 得到 "总数:3      总额:9元"
     */
    fun format(separator: String, vararg columns: String): String {
        val sb = StringBuilder()
        for (i in 0 until columns.size / 4) {
            if (i > 0) sb.append(separator)
            val width = columns[i * 4 + 1].toInt()
            sb.append(" ".repeat(columns[i * 4 + 2].toInt()))
            var text = columns[i * 4]
            // Drops the last code point until the text fits: "打印机ab" at width 5 measures 8, then
            // 7, 6 and 4, leaving "打印" plus one space of padding.
            while (length(text) > width) text = text.substring(0, text.offsetByCodePoints(text.length, -1))
            val space = width - length(text)
            when (columns[i * 4 + 3]) {
                "right" -> sb.append(" ".repeat(space)).append(text)
                else -> sb.append(text).append(" ".repeat(space))
            }
        }
        return sb.toString()
    }

    /**
     * A surrogate pair counts as one code point plus one for its high surrogate, so it measures 2,
     * like a CJK character.
     */
    private fun length(s: String): Int = s.codePointCount(0, s.length) + s.count { it.code > 255 && !it.isLowSurrogate() }
}
