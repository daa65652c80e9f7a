/*
 * Runs a network diagnosis screen. A speed sampler reports download speed through a Handler while
 * the screen times an uncached image load and two API calls and pings four hosts, writing each
 * outcome into its own text view. The collected speed samples and those views form the report
 * copied to the clipboard. Sampling stops when the fourth host's ping callback runs or when the
 * activity pauses.
 */
package com.talderia.simple_order.more

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Message
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.utils.network.NetWorkSpeedUtils
import com.talderia.core.utils.network.PingUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SimpleOrderListSearch
import com.uber.autodispose.AutoDispose

class NetCheckActivity : BaseActivity() {

    var netWorkSpeedUtils: NetWorkSpeedUtils? = null

    /**
     * Only messages with what 100 are handled: each shows the latest value in tv_1 and appends it
     * with a trailing space to netSpeed.
     */
    private val mHnadler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 100) {
                findViewById<TextView>(R.id.tv_1)?.text = "当前下载网速：" + msg.obj.toString()
                netSpeed?.append(msg.obj.toString() + " ")
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Only grows during this activity's lifetime and becomes the first line of the clipboard
     * report.
     */
    var netSpeed = StringBuffer("当前网速： ")

    override fun getLayoutId(): Int {
        return R.layout.activity_net_check
    }

    override fun initView() {
        super.initView()
        netWorkSpeedUtils = NetWorkSpeedUtils(this, mHnadler)
        netWorkSpeedUtils?.startShowNetSpeed()
        // Both Glide callbacks measure elapsed milliseconds from this instant;
        // DiskCacheStrategy.NONE keeps a disk-cached copy from shortening the measurement.
        val startTimePic = System.currentTimeMillis()
        Glide.with(mContext).asBitmap().load("https://cdn.store.example/psImg/ic_yeb.png")
            .diskCacheStrategy(DiskCacheStrategy.NONE).error(R.mipmap.ic_yeb_default)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    findViewById<ImageView>(R.id.iv_img).setImageBitmap(resource)
                    findViewById<TextView>(R.id.tv_img).text =
                        "测试图片：已完成，${System.currentTimeMillis() - startTimePic}ms"
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    findViewById<ImageView>(R.id.iv_img).setImageDrawable(errorDrawable)
                    findViewById<TextView>(R.id.tv_img).text =
                        "测试图片：失败，${System.currentTimeMillis() - startTimePic}ms"
                }
            })
        requestData()
        // All four results append to tv_3, but only the last two scroll down. The fourth also
        // marks completion and stops sampling, whether or not the other pings have answered.
        startCheck("api.ledger.example") {
            findViewById<TextView>(R.id.tv_3).append(it)
        }
        startCheck("cdn.store.example") {
            findViewById<TextView>(R.id.tv_3).append(it)
        }
        startCheck("www.baidu.com") {
            findViewById<TextView>(R.id.tv_3).append(it)
            scrollToBottom()
        }
        startCheck("www.qq.com") {
            findViewById<TextView>(R.id.tv_3).append(it + " 检测完成 \n")
            netWorkSpeedUtils?.endNetSpeed()
            scrollToBottom()
        }
        // Views are read at click time, so checks still running contribute whatever text they
        // currently show.
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            val cm: ClipboardManager = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData =
                ClipData.newPlainText(
                    "Label",
                    StringBuffer().append(netSpeed).append("\n")
                        .append(findViewById<TextView>(R.id.tv_2).text).append("\n")
                        .append(findViewById<TextView>(R.id.tv_2_2).text).append("\n")
                        .append(findViewById<TextView>(R.id.tv_img).text).append("\n")
                        .append(findViewById<TextView>(R.id.tv_3).text).toString()
                )
            cm.setPrimaryClip(clipData)
            ToastUtils.showToast("复制成功")
        }

    }

    /**
     * Posting defers the scroll until after the preceding append has been processed by the view.
     */
    fun scrollToBottom() {
        findViewById<TextView>(R.id.tv_3)?.post {
            findViewById<ScrollView?>(R.id.sl_view)!!.fullScroll(ScrollView.FOCUS_DOWN)
        }
    }

    /**
     * The fourth ping callback also calls endNetSpeed, so this can be a second call.
     */
    override fun onPause() {
        super.onPause()
        netWorkSpeedUtils?.endNetSpeed()
    }

    private fun startCheck(address: String, listener: ((String)->Unit)? = null) {
        // A URL is reduced to its host part before pinging
        val ipAddress = if (address.contains("http")) {
            // Keeps the text from offset 8 up to one character before getPosition(str, 2), or to
            // the end when that returns 1.
            val str = PingUtils.getIP(address)
            str.substring(8, if (PingUtils.getPosition(str, 2) == 1) str.length else PingUtils.getPosition(str, 2) - 1)
        } else {
            address
        }
        PingUtils.ping(ipAddress) {
            // Only the first payload element is read; a null result reaches the listener as the
            // text "null" plus a newline.
            val info: PingUtils.PingResult? = it[0] as PingUtils.PingResult?
            var result: String?
            result = if (info != null) info.result else null
            result = result?.replace("from ${info?.ip}", "")?.replace("icmp_seq=","")
            runOnUiThread {
                listener?.invoke(result + "\n")
            }
            // The wait runs on the callback's thread after the UI update is posted; an interrupt
            // only prints its stack trace.
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    private fun requestData() {
        // One dialog covers both requests; whichever finishes first, successfully or not, hides
        // it.
        showLoadingDialog()
        val startTime = System.currentTimeMillis()
        // Each request is timed from its own start value and disposed with the activity's scope;
        // failure also toasts the error message.
        rxManager.subscribe(
            MyRetrofit.create.getUpdataInfo().compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    findViewById<TextView>(R.id.tv_2).text = "Base 接口测试：已完成，${System.currentTimeMillis() - startTime}ms"
                }, {
                    hideLoadingDialog()
                    findViewById<TextView>(R.id.tv_2).text = "Base 接口测试：失败，${System.currentTimeMillis() - startTime}ms"
                    ToastUtils.showToast(it.message)
                })
        )
        val simpleOrderListSearch = SimpleOrderListSearch().apply {
            pageNo = 1
            pageSize = 20
        }
        val orderStartTime = System.currentTimeMillis()
        rxManager.subscribe(
            MyRetrofit.create.getOrderListForSales(simpleOrderListSearch).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    findViewById<TextView>(R.id.tv_2_2).text =
                        "Order 接口测试：已完成，${System.currentTimeMillis() - orderStartTime}ms"
                }, {
                    hideLoadingDialog()
                    findViewById<TextView>(R.id.tv_2_2).text =
                        "Order 接口测试：失败，${System.currentTimeMillis() - orderStartTime}ms"
                    ToastUtils.showToast(it.message)
                })
        )
    }
}
