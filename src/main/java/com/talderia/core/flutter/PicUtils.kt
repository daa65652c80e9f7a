package com.talderia.core.flutter

import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saving pictures to the phone's gallery.
 */
object PicUtils {
    class Result(val msg: String)

    /** Writes the bitmap into the gallery off the main thread; msg tells the user the outcome. */
    @Suppress("DEPRECATION")
    suspend fun saveBitmapToGallery(context: Context, bitmap: Bitmap): Result = withContext(Dispatchers.IO) {
        val url = try {
            MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "IMG_" + System.currentTimeMillis(), null)
        } catch (e: Exception) {
            null
        }
        Result(if (url != null) "图片已保存到相册" else "图片保存失败")
    }
}
