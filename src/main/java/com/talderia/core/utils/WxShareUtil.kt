/*
 * Shares content to WeChat through its open SDK. Each public call builds a WXMediaMessage for one
 * kind of content (web page, image or mini-program card). It attaches a JPEG thumbnail from thumb
 * and passes the message to send, which wraps it in a request for the chosen scene. Mini-program
 * cards can first be built by getMiniProgramConfig, which loads the cover off the main thread, and
 * then be sent with shareApplet.
 */
package com.talderia.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.BitmapUtils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/** Shares web pages, pictures and mini-program cards to a WeChat chat (scene 0) or moments (scene 1). */
object WxShareUtil {

    private const val APP_ID = "WECHAT_APP_ID_PLACEHOLDER"
    private const val MINI_PROGRAM_ID = "MINI_PROGRAM_ID_PLACEHOLDER"
    private const val SCENE_SESSION = SendMessageToWX.Req.WXSceneSession
    private const val SCENE_MOMENTS = SendMessageToWX.Req.WXSceneTimeline

    private fun send(context: Context, message: WXMediaMessage, scene: Int, type: String) {
        val req = SendMessageToWX.Req()
        // The transaction is the content type followed by the current milliseconds, so each
        // request gets its own tag.
        req.transaction = type + System.currentTimeMillis()
        req.message = message
        req.scene = scene
        // A new API handle is created for every share; nothing is kept between calls.
        WXAPIFactory.createWXAPI(context, APP_ID).sendReq(req)
    }

    /** JPEG bytes of the bitmap scaled to at most [side] px, as WeChat wants a small thumbnail. */
    private fun thumb(bitmap: Bitmap?, side: Int = 150): ByteArray? {
        bitmap ?: return null
        // Scales the longer side to [side]: a 600×300 bitmap with side 150 gets scale 0.25 and
        // becomes 150×75.
        val scale = side.toFloat() / maxOf(bitmap.width, bitmap.height)
        // Bitmaps already within the limit are compressed unchanged. coerceAtLeast(1) keeps a very
        // thin bitmap, such as 3000×10, from getting a zero side.
        val small = if (scale < 1) Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true
        ) else bitmap
        val out = ByteArrayOutputStream()
        small.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    }

    private fun webMessage(url: String?, title: String?, desc: String?, thumb: Bitmap?) =
        WXMediaMessage(WXWebpageObject().apply { webpageUrl = url }).apply {
            this.title = title
            description = desc
            thumbData = thumb(thumb)
        }

    fun shareWxWeb(context: Context, url: String?, title: String?, desc: String?, thumb: Bitmap?) {
        send(context, webMessage(url, title, desc, thumb), SCENE_SESSION, "webpage")
    }

    fun shareWxWeb(context: Context, url: String?, title: String?, desc: String?, thumbRes: Int) {
        // decodeResource gives null for an undecodable resource, and the page is then shared
        // without a thumbnail.
        shareWxWeb(context, url, title, desc, BitmapFactory.decodeResource(context.resources, thumbRes))
    }

    fun shareWxWebMoments(context: Context, url: String?, title: String?, desc: String?, thumbRes: Int) {
        val thumb = BitmapFactory.decodeResource(context.resources, thumbRes)
        send(context, webMessage(url, title, desc, thumb), SCENE_MOMENTS, "webpage")
    }

    private fun shareBitmap(context: Context, bitmap: Bitmap?, scene: Int) {
        // A null bitmap sends nothing.
        bitmap ?: return
        // The full bitmap goes into the image object, with a scaled copy as its thumbnail.
        val message = WXMediaMessage(WXImageObject(bitmap)).apply { thumbData = thumb(bitmap) }
        send(context, message, scene, "img")
    }

    fun shareWxBitmap(context: Context, bitmap: Bitmap?) = shareBitmap(context, bitmap, SCENE_SESSION)

    fun shareWxBitmapMoments(context: Context, bitmap: Bitmap?) = shareBitmap(context, bitmap, SCENE_MOMENTS)

    /**
     * A mini-program card opening [path] in the mini program [userName]; [webpageUrl] is what old
     * WeChat versions open instead. The cover is loaded from [thumbUrl]; null if it cannot be.
     */
    suspend fun getMiniProgramConfig(webpageUrl: String?, userName: String, thumbUrl: String?, path: String?): WXMediaMessage? {
        // The cover is fetched on the IO dispatcher. A null thumbUrl or a null fetched bitmap
        // returns null, and callers then share nothing.
        val cover = withContext(Dispatchers.IO) { thumbUrl?.let { BitmapUtils.returnBitMap(it) } } ?: return null
        return WXMediaMessage(WXMiniProgramObject().apply {
            this.webpageUrl = webpageUrl
            this.userName = userName
            this.path = path
            // Points the card at the released mini program.
            miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        }).apply { thumbData = thumb(cover, 300) }
    }

    fun shareApplet(context: Context, message: WXMediaMessage, scene: Int) {
        send(context, message, scene, "miniProgram")
    }

    /** The mall's card: [path] in the app's mini program, titled with the mall's name. */
    suspend fun shareWxMiniProgram(context: Context, path: String, title: String, thumbUrl: String) {
        // The mall path is used both as the mini-program path and as the fallback web page. The
        // title is set after the card is built, and nothing is sent if the cover cannot be loaded.
        getMiniProgramConfig(path, MINI_PROGRAM_ID, thumbUrl, path)?.let {
            it.title = title
            shareApplet(context, it, SCENE_SESSION)
        }
    }

    /** An order's card: [miniPath] in the app's mini program, [h5Url] for old WeChat versions. */
    fun shareWxMiniProgram(h5Url: String?, miniPath: String?, title: String?, desc: String?, thumb: Bitmap?) {
        val message = WXMediaMessage(WXMiniProgramObject().apply {
            webpageUrl = h5Url
            userName = MINI_PROGRAM_ID
            path = miniPath
            miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        }).apply {
            this.title = title
            description = desc
            // Cards use 300 px thumbnails; a null thumb leaves the card without thumbnail data.
            thumbData = thumb(thumb, 300)
        }
        // Sends with the application context, so callers need no activity.
        shareApplet(GlobalApplication.getContext(), message, SCENE_SESSION)
    }
}
