package com.talderia.core.h5

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

/**
 * Pictures of a web page's whole length (长截图), and a check that a picture shows nothing.
 */
object WebViewUtils {

    /** The X5 page drawn at its full content height; null before it has a size. */
    fun captureWebViewLollipop(webView: EasyWebView?): Bitmap? {
        webView ?: return null
        return draw(webView, (webView.contentHeight * webView.scale).toInt())
    }

    /**
     * The system web view's page at its full content height; when that much memory cannot be
     * had, the part on screen.
     */
    fun captureWebViewReliable(webView: android.webkit.WebView): Bitmap? {
        return try {
            @Suppress("DEPRECATION")
            draw(webView, (webView.contentHeight * webView.scale).toInt())
        } catch (e: OutOfMemoryError) {
            draw(webView, webView.height)
        }
    }

    private fun draw(view: View, contentHeight: Int): Bitmap? {
        val height = maxOf(contentHeight, view.height)
        if (view.width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    /** True when over 98% of a 40 x 40 sample of the picture is white or transparent. */
    fun isMostlyBlank(bitmap: Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) return true
        var sampled = 0
        var blank = 0
        for (y in 0 until height step maxOf(1, height / 40)) {
            for (x in 0 until width step maxOf(1, width / 40)) {
                val color = bitmap.getPixel(x, y)
                sampled++
                if (Color.alpha(color) <= 10 ||
                    (Color.red(color) > 240 && Color.green(color) > 240 && Color.blue(color) > 240)
                ) blank++
            }
        }
        return blank.toFloat() / sampled > 0.98f
    }
}
