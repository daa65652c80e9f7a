/*
 * Fills a LinearLayout with one inflated text row per batch-print progress entry, using format for
 * each row's text.
 */
package com.talderia.simple_order.order

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.talderia.simple_order.R

/**
 * 批量打印进度条渲染工具。
 *
 * 根据进度列表把行渲染到容器中，并提供进度文案格式化逻辑。
 */
object BatchPrintProgressBanner {

    /**
     * 把进度列表渲染成文本行到 [container]，列表为空时隐藏容器。
     */
    fun render(container: LinearLayout, items: List<SalesOrderBatchPrintHelper.Progress>) {
        // Old rows are dropped on every call, so the container shows exactly the given list.
        container.removeAllViews()
        if (items.isEmpty()) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(container.context)
        items.forEach { item ->
            val row = inflater.inflate(
                R.layout.item_batch_print_progress,
                container,
                false
            )
            row.findViewById<TextView>(R.id.tv_batch_print_progress_item).text = format(item)
            container.addView(row)
        }
    }

    /**
     * 把单条进度格式化为「{打印机} {类型}打印中 ( 当前/总数 )」格式，打印机名为空时省略。
     */
    fun format(item: SalesOrderBatchPrintHelper.Progress): String {
        val suffix = "${item.documentName}打印中 ( ${item.current}/${item.total} )"
        // E.g. printer "P1", document "Invoice", 2 of 5 gives "P1 Invoice打印中 ( 2/5 )"; a blank
        // printer name drops the prefix.
        return if (item.printerName.isNotBlank()) "${item.printerName} $suffix" else suffix
    }
}
