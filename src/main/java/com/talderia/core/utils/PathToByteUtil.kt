/*
 * Loads a file's bytes or renders a Drawable into PNG bytes. Both helpers sit in a companion
 * object, so they are called without an instance. The file is read into memory one byte at a time,
 * and the drawable is drawn onto a new bitmap and then encoded. Each returns null instead of a
 * result when it fails or its input is null.
 */
package com.talderia.core.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import java.io.ByteArrayOutputStream
import java.io.FileInputStream

class PathToByteUtil(){

    companion object{
        /**
         * 文件路径转byte数组
         */
        fun inputStreamToByte(path: String?): ByteArray? {
            // Any exception, including a missing file or a null path, is printed and then falls
            // through to return null.
            try {
                FileInputStream(path).use { input ->
                    val bos = ByteArrayOutputStream()
                    // read() yields a value from 0 to 255 or -1 at end of stream.
                    var b = input.read()
                    while (b != -1) {
                        bos.write(b)
                        b = input.read()
                    }
                    val bytes = bos.toByteArray()
                    bos.close()
                    return bytes
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * drawable转byte数组
         */
        fun drawableToByte(drawable: Drawable?): ByteArray? {
            if (drawable != null) {
                val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth.coerceAtLeast(1),
                    drawable.intrinsicHeight.coerceAtLeast(1),
                    if (drawable.opacity
                        != PixelFormat.OPAQUE
                    ) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
                )
                val canvas = Canvas(bitmap)
                // Bounds match the bitmap size so the drawing fills it exactly. A drawable without an
                // intrinsic size (a colour or shape, -1) is drawn 1 pixel wide and high.
                drawable.setBounds(
                    0,
                    0,
                    drawable.intrinsicWidth.coerceAtLeast(1),
                    drawable.intrinsicHeight.coerceAtLeast(1)
                )
                drawable.draw(canvas)
                // Only the starting buffer capacity, at 4 bytes per pixel: a 10×20 bitmap gives
                // 800 bytes. PNG ignores the quality value.
                val size = bitmap.width * bitmap.height * 4
                val out = ByteArrayOutputStream(size)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                return out.toByteArray()
            }
            return null
        }
    }


}
