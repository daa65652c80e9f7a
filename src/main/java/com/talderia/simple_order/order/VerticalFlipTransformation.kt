/*
 * Turns a horizontal ViewPager swipe into an in-place flip: each page stays at the centre, rotates
 * about its Y axis, and is shown only near the centre.
 */
package com.talderia.simple_order.order

import android.view.View
import androidx.viewpager.widget.ViewPager

class VerticalFlipTransformation : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // Cancels the pager's own sideways offset so the pages stay stacked.
        page.translationX = -position * page.width
        page.cameraDistance = 12000f

        if (position < 0.5 && position > -0.5) {
            page.visibility = View.VISIBLE
        } else {
            page.visibility = View.INVISIBLE
        }

        if (position < -1) { // [-Infinity,-1)
            page.alpha = 0f
        } else if (position <= 0) { // [-1,0]
            page.alpha = 1f
            // At position -0.5 this gives 270 degrees, and at 0 it gives 360, which looks the same
            // as 0.
            page.rotationY = 180 * (1 - Math.abs(position) + 1)

        } else if (position <= 1) { // (0,1]
            page.alpha = 1f
            page.rotationY = -180 * (1 - Math.abs(position) + 1)
        } else { // (1,+Infinity]
            page.alpha = 0f
        }

    }
}
