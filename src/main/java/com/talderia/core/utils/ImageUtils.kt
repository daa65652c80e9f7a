package com.talderia.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import android.view.View

object ImageUtils {

    /** Saves the bitmap into the gallery; returns the message to show. */
    fun saveBitmapToPhoto(context: Context, bitmap: Bitmap?): String {
        if (bitmap == null) return "保存失败"
        @Suppress("DEPRECATION")
        val uri = MediaStore.Images.Media.insertImage(
            context.contentResolver, bitmap, "IMG_${System.currentTimeMillis()}", null
        )
        return if (uri != null) "已保存到相册" else "保存失败"
    }

    /** The view as drawn now, at its laid-out size; null before layout. */
    fun getCacheBitmapFromView(view: View?): Bitmap? {
        if (view == null || view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
