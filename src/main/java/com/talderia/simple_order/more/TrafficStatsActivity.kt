/*
 * Shows today's app network traffic for Wi-Fi, cellular, other, total, foreground and background,
 * each as download and upload sizes formatted by AppTrafficMonitor.formatBytes. initView draws the
 * figures once and wires three buttons. Refresh re-reads the figures and redraws them. Clear wipes
 * today's counters through AppTrafficMonitor and then redraws. Export shares a plain-text summary
 * through a chooser. Each render and each export pulls a new snapshot from getTodayTrafficDetail,
 * so the screen keeps no traffic state of its own between clicks.
 */
package com.talderia.simple_order.more

import android.content.Intent
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.utils.network.AppTrafficMonitor
import com.talderia.core.utils.network.HostTrafficStats
import com.talderia.simple_order.R

class TrafficStatsActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_traffic_stats

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "流量统计"
    }

    override fun initView() {
        super.initView()
        renderData()

        findViewById<TextView>(R.id.btn_refresh).setOnClickListener {
            renderData()
        }

        findViewById<TextView>(R.id.btn_clear_today).setOnClickListener {
            // Clearing comes before renderData so the redraw reads the zeroed counters, and the
            // toast only appears after the views are updated.
            AppTrafficMonitor.clearTodayTraffic(mContext)
            renderData()
            ToastUtils.showToast("今日流量统计已清零")
        }

        findViewById<TextView>(R.id.btn_export).setOnClickListener {
            // 分享流量概览 + 接口流量 CSV
            val overview = buildString {
                // This fetches a new snapshot instead of reusing the last render, so the export
                // matches the counters at the moment of the click. This overview has no total
                // line, unlike the screen.
                val today = AppTrafficMonitor.getTodayTrafficDetail(mContext)
                appendLine("Wi-Fi：下行 ${AppTrafficMonitor.formatBytes(today.rxWifi)} / 上行 ${AppTrafficMonitor.formatBytes(today.txWifi)}")
                appendLine("蜂窝：下行 ${AppTrafficMonitor.formatBytes(today.rxMobile)} / 上行 ${AppTrafficMonitor.formatBytes(today.txMobile)}")
                appendLine("其他：下行 ${AppTrafficMonitor.formatBytes(today.rxOther)} / 上行 ${AppTrafficMonitor.formatBytes(today.txOther)}")
                appendLine("前台：下行 ${AppTrafficMonitor.formatBytes(today.rxFg)} / 上行 ${AppTrafficMonitor.formatBytes(today.txFg)}")
                appendLine("后台：下行 ${AppTrafficMonitor.formatBytes(today.rxBg)} / 上行 ${AppTrafficMonitor.formatBytes(today.txBg)}")
            }

            // The per-host CSV comes from HostTrafficStats and is appended unchanged under its own
            // header, after a blank line that separates it from the overview.
            val csv = HostTrafficStats.exportTodayCsv(mContext)
            val shareText = buildString {
                appendLine("=== 今日 App 流量汇总 ===")
                append(overview)
                appendLine()
                appendLine("=== 接口流量 Top（CSV）===")
                append(csv)
            }

            // Any exception thrown while building or launching the chooser is caught here and
            // shown in a toast with its message, so the click handler does not crash.
            try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "App 流量统计")
                    putExtra(Intent.EXTRA_TEXT, shareText)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(Intent.createChooser(intent, "导出 / 分享流量统计"))
            } catch (e: Exception) {
                ToastUtils.showToast("分享失败：${e.message}")
            }
        }
    }

    private fun renderData() {
        // One snapshot feeds all six lines, so the rows on screen always come from the same read.
        val today = AppTrafficMonitor.getTodayTrafficDetail(mContext)

        findViewById<TextView>(R.id.tv_wifi).text =
            "Wi-Fi：下行 ${AppTrafficMonitor.formatBytes(today.rxWifi)} / 上行 ${AppTrafficMonitor.formatBytes(today.txWifi)}"

        findViewById<TextView>(R.id.tv_mobile).text =
            "蜂窝：下行 ${AppTrafficMonitor.formatBytes(today.rxMobile)} / 上行 ${AppTrafficMonitor.formatBytes(today.txMobile)}"

        findViewById<TextView>(R.id.tv_other).text =
            "其他：下行 ${AppTrafficMonitor.formatBytes(today.rxOther)} / 上行 ${AppTrafficMonitor.formatBytes(today.txOther)}"

        findViewById<TextView>(R.id.tv_total).text =
            "总计：下行 ${AppTrafficMonitor.formatBytes(today.rxTotal)} / 上行 ${AppTrafficMonitor.formatBytes(today.txTotal)}"

        findViewById<TextView>(R.id.tv_fg).text =
            "前台：下行 ${AppTrafficMonitor.formatBytes(today.rxFg)} / 上行 ${AppTrafficMonitor.formatBytes(today.txFg)}"

        findViewById<TextView>(R.id.tv_bg).text =
            "后台：下行 ${AppTrafficMonitor.formatBytes(today.rxBg)} / 上行 ${AppTrafficMonitor.formatBytes(today.txBg)}"
    }

}
