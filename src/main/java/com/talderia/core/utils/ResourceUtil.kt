/*
 * Looks up colours and drawables through the application context, so callers need no activity and
 * get the app theme's values.
 */
package com.talderia.core.utils

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.peltafen.common.GlobalApplication

object ResourceUtil {

    fun getColorById(colorRes: Int): Int = ContextCompat.getColor(GlobalApplication.getContext(), colorRes)

    fun getDrawableById(drawableRes: Int): Drawable? = ContextCompat.getDrawable(GlobalApplication.getContext(), drawableRes)
}
